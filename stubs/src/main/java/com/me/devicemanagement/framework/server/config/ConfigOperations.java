// Stands in for the host's configuration operations: what a configuration handler does with a collection.
package com.me.devicemanagement.framework.server.config;

import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.List;
import java.util.Properties;

public interface ConfigOperations {

    Properties persistCollection(Properties collectionProps) throws SyMException;

    Properties persistAndDeployCollection(Properties collectionProps) throws SyMException;

    Properties persistModifiedCollection(Properties collectionProps) throws SyMException;

    Properties persistAndDeployModifiedCollection(Properties collectionProps) throws SyMException;

    Properties deployCollection(Long collectionId, String userName) throws SyMException;

    Properties deleteCollection(Long collectionId) throws SyMException;

    Properties suspendCollection(Long collectionId) throws SyMException;

    Properties suspendCollection(Long collectionId, Long userID) throws SyMException;

    Properties resumeCollection(Long collectionId, Long userID) throws SyMException;

    Properties resumeCollection(Long collectionId) throws SyMException;

    void moveCollectionsToTrash(List<Long> collectionIds, Long userID) throws SyMException;

    void addorUpdateCollectionMetaData(Long collectionId, String collectionPath, String domainNBName) throws SyMException;

    Properties persistCollectioninMDM(Properties collectionProps) throws SyMException;
}
