package com.beltavia.tm.model;

/**
 * Marker for the classes allowed to change a module's version, url and size.
 */
public interface IModuleChanger
{
}
