package com.beltavia.dm.model;

import com.beltavia.dm.exceptions.GeneralSecurityException;

/**
 * A user: the name, the groups and principals, and the id of the user source it comes from.
 */
public interface IIdentity
{
    String getUserSourceId();

    String getUserName() throws GeneralSecurityException;

    String[] getUserGroups() throws GeneralSecurityException;

    String[] getPrincipals() throws GeneralSecurityException;
}
