/*
 * Classifies installer modules by id as database skin modules, and checks whether a module is the
 * skin matching the database type held in the installer context. Every comparison is an exact,
 * case-sensitive string match.
 */
package com.beltavia.i4j.utils;

import com.install4j.api.context.InstallerContext;
import com.beltavia.i4j.drtax.Constants;
import com.beltavia.updater.Module2;

public final class DbSkinTools {
    private DbSkinTools() {
        throw new IllegalStateException("Attempt to instantiate utility class DbSkinTools");
    }

    public static boolean isDbSkinModule(Module2 mod) {
        if ("OrientDbSkin2".equals(mod.getId())) {
            return true;
        }
        if ("PostgresSkin2".equals(mod.getId())) {
            return true;
        }
        if ("MSSQLSkin2".equals(mod.getId())) {
            return true;
        }
        return "H2Skin".equals(mod.getId());
    }

    /**
     * Each database type is paired with exactly one skin id. OrientDbSkin2, or any type not
     * listed, gives false even though isDbSkinModule accepts it.
     */
    public static boolean isDbSkinSelected(InstallerContext ctx, Module2 mod) {
        String dbType = Constants.getDBType(ctx);
        if ("MSSQL".equals(dbType) && "MSSQLSkin2".equals(mod.getId())) {
            return true;
        }
        if ("PostgreSQL Server".equals(dbType) && "PostgresSkin2".equals(mod.getId())) {
            return true;
        }
        return "H2".equals(dbType) && "H2Skin".equals(mod.getId());
    }
}
