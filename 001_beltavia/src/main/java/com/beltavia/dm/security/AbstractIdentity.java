package com.beltavia.dm.security;

import com.beltavia.dm.exceptions.GeneralSecurityException;
import com.beltavia.dm.model.IIdentity;

import java.util.Objects;

/**
 * Base of the identities: keeps the user source id. Two identities are equal when they are of
 * the same class and have the same user source id and user name.
 */
public abstract class AbstractIdentity implements IIdentity
{
    private String m_userSourceId;

    protected AbstractIdentity(String userSourceId)
    {
        m_userSourceId = userSourceId;
    }

    @Override
    public String getUserSourceId()
    {
        return m_userSourceId;
    }

    protected void setUserSourceId(String userSourceId)
    {
        m_userSourceId = userSourceId;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null || obj.getClass() != getClass())
            return false;
        AbstractIdentity other = (AbstractIdentity) obj;
        return Objects.equals(m_userSourceId, other.m_userSourceId) && Objects.equals(userName(), other.userName());
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_userSourceId, userName());
    }

    private String userName()
    {
        try
        {
            return getUserName();
        }
        catch (GeneralSecurityException e)
        {
            return null;
        }
    }
}
