package com.lanvebex.plm.config.filterable.list;

/**
 * 
 * This class holds the data necessary to navigate in Config model 
 * to reach the Instances or Models pointing to a Configuration Feature
 * or a Configuration Option
 */
public class ConfigGenericNavigationData
{
    //PID of the object to be pointed
    public String pointedObjectPhysicalID =null;
    
    public String pointedObjectType =null;
    
    public String pointedObjectBasicType = null;
    
    //PID of the existing CF-CO relationship to relate the objects to filter
    public String relPhysicalID =null;
    
    public String relType =null;
    
    public String toString ()
    {
        String output = new String ();  
        output += "Criteria PID : "+ this.pointedObjectPhysicalID+"  Type : " +this.pointedObjectType+"  BasicType : " +this.pointedObjectBasicType;
        // The relation part is printed only when both relPhysicalID and relType are set. If either
        // one is null, the output holds only the criteria PID, type and basic type.
        if (this.relPhysicalID != null && this.relType != null)
        {
            output +=  "  CO-CF rel PID : " +this.relPhysicalID+"  type : " +this.relType ;
        }
        return output;
    }

}
