/*
 * Identity of an extended API object: its object id and API name.
 */
package com.talrifen;

public interface TalrifenIExtendedAPI
{
    public String getObjectId();
    
    public String getExtendedAPIName();
}
