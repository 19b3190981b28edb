package com.garnetor.soap;

/**
* Helper class holding the type name and namespace URI
* of a SOAP type.
*/
public class TypeInfo {
   private String type;
   private String tpUri;

   /**
   * constructs a type instance using a type name
   * and a namespace URI.
   */
   public TypeInfo(String type,String tpUri) {
      this.type=type;
      this.tpUri=tpUri;
   }

   /**
   * gets the type name without namespace qualification.
   */
   public String getType() { return type; }

   /**
   * gets the URI of the namespace containing this type.
   */
   public String getUri() { return tpUri; }

   public String toString() {
     return tpUri==null ? type : type+"{"+tpUri+"}";
   }
}
