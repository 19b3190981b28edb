/*
 * Keeps one QualifiedValue for each member of a schema type, in schema order, and moves values
 * between them and SOAPConstruct trees. read fills each member from the sub-construct that has its
 * name, and store writes each member into a construct. Members can also be looked up and set by
 * local name plus namespace URI.
 */
package com.garnetor.soap;

import java.util.Iterator;
import java.util.Vector;

import org.log4j.Category;

/**
 * class used to represent SOAP struct and scalar (top-level) elements
 * which have nested simple/scalar types.
 */
public class Struct {
       private static Category debug=Category.getInstance("SOAP2.Struct");
       private QualifiedValue[] members;
       private CrunchedSchema.Type schema;
       private Method method;
       private JavaSerializationRepository sr;

       /**
        * Builds the members in the order of getMembersList, and the array is fixed once
        * construction ends.
        */
       Struct(Method method,CrunchedSchema.Type schema,JavaSerializationRepository sr) {
           debug.debug("Initializing Struct with schema");
           this.schema=schema;
           this.method=method;
           this.sr=sr;

           Vector m=new Vector();
           Iterator it=schema.getMembersList().iterator();
           while(it.hasNext()) {
              CrunchedSchema.Member memSchema=(CrunchedSchema.Member)it.next();
              QualifiedValue q=new QualifiedValue(method,memSchema,sr);
              debug.debug("  Contains member "+q);
              m.add(q);
           }
           members=(QualifiedValue[])m.toArray(new QualifiedValue[0]);
           debug.debug("Struct done: "+members.length+" members");
       }

       /**
        * Sub-constructs are found by local name alone, with null passed as the second argument. An
        * exception from any member stops the loop, and the earlier members stay filled.
        */
       void read(SOAPConstruct c) throws DemarshallException {
          for (int i=0;i<members.length;i++) {
             SOAPConstruct sub=c.getConstructByName(members[i].getName(),null);
             members[i].read(sub);
          }
       }

       /**
        * Members are stored in order, and the first NoValueException stops the loop.
        */
       void store(SOAPConstruct c) throws NoValueException {
          for (int i=0;i<members.length;i++) {
             members[i].store(c);
          }
       }

       public QualifiedValue[] getMembers() {
          // Returns the internal array itself, so changes a caller makes to it affect this Struct.
          return members;
       }

       public QualifiedValue getMember(String name,String nsUri) throws MemberNotFoundException {
           // TODO: hashtable later, mapping (name,nsUri) -> index
           for (int i=0;i<members.length;i++) {
               String nu=members[i].getNameURI();
               // Namespaces match only when both are null or both are non-null and equal; a null
               // URI does not match "".
               if (name.equals(members[i].getName()) && ((nu==null && nsUri==null) || (nu!=null && nsUri!=null && nu.equals(nsUri)))) {
                   return members[i];
               }
           }
           throw new MemberNotFoundException("Requested member '"+name+"':'"+nsUri+"' not found");
       }

       public void setMember(String name,String nsUri,Object value) throws MemberNotFoundException, InvalidValueException {
           // The lookup throws if no member matches, and setValue can reject the value with
           // InvalidValueException.
           getMember(name,nsUri).setValue(value);
       }
}
