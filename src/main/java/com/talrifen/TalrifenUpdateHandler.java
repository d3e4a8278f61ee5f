/*
 * Contract for update backends: sync resource lists into a target path from the default source,
 * local storage or assets, download one resource, mark one as successful, and set a timeout. Every
 * operation except setTimeout can fail with TalrifenUpdateException.
 */
package com.talrifen;

import java.util.List;

public interface TalrifenUpdateHandler
{
    List<TalrifenUpdateResource> sync(String targetPath, List<TalrifenUpdateResource> updateResources) throws TalrifenUpdateException;
    
    List<TalrifenUpdateResource> syncFromLocal(String targetPath, List<TalrifenUpdateResource> updateResources) throws TalrifenUpdateException;
    
    List<TalrifenUpdateResource> syncFromAsset(String targetPath, List<TalrifenUpdateResource> updateResources) throws TalrifenUpdateException;
    
    void setTimeout(int timeout);
    
    boolean download(TalrifenUpdateResource updateResource, String targetPath) throws TalrifenUpdateException;
    
    void success(TalrifenUpdateResource updateResource) throws TalrifenUpdateException;
}
