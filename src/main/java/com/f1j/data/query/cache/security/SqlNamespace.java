/*
 * Produces the SQL names of the security tables, views and columns that belong to one cached
 * client table, plus regex selectors that recognise those names among existing tables. Generated
 * names are reserved through a NameSpace tied to the builder's group, and per-table names end with
 * the client table name, as do all selector patterns. Fixed names, such as the security id table
 * and the grant expression identity table, are shared constants without the client suffix. Schema
 * names and the row identity column are read from the security client on each call, so they may
 * throw SQLException.
 */
package com.f1j.data.query.cache.security;

import com.obvivio.data.sql.SqlName;
import com.obvivio.util.Collections;
import com.obvivio.util.PatternSelector;
import com.f1j.data.query.cache.JdbcRowCache;
import com.f1j.util.Group;
import com.f1j.util.InvalidNameException;
import com.f1j.util.NameSpace;

import java.sql.SQLException;

/**
Manages the namespace of SQL identifiers used and managed by this security through a
NameSpace instance specific to the JdbcRowCache instance.
*/
class SqlNamespace {

    /**
     * Selects table names by regex patterns, each formed from a base pattern with the client table
     * name appended as is.
     */
    static class SecurityTableSelector extends PatternSelector {

        /**
         * Each pattern is anchored at the start, and an optional run of digits plus an underscore
         * may precede the client suffix, so for client table ORDERS the view pattern becomes
         * "^\$AC_grant_id_view_(\d+_)?ORDERS".
         */
        public static final String GRANT_ID_VIEWS = "^\\$AC_grant_id_view_(\\d+_)?";
        public static final String GRANT_ID_VIEW_HELPERS = "^\\$AC_grant_id_viewhelper_(\\d+_)?";
        public static final String GRANT_ID_TABLES = "^\\$AC_grant_(global_)?id_(\\d+_)?";
        /**
         * Unlike the others, this pattern allows any characters between the expression prefix and
         * the client suffix.
         */
        public static final String GRANT_EXPRESSION_TABLES = "^\\$AC_grant_expression_.*";
        public static final String SECURITY_ID_TABLE = "^\\$AC_security_(\\d+_)?";

        /**
         * The default pattern set, used by the one-argument constructor.
         */
        public static final String[] s_basePatterns = {
            GRANT_ID_VIEWS,
            GRANT_ID_VIEW_HELPERS,
            GRANT_ID_TABLES,
            GRANT_EXPRESSION_TABLES,
            SECURITY_ID_TABLE,
        };

        public static SecurityTableSelector getGrantIdViewSelector(final SqlNamespace namespace) {
            return new SecurityTableSelector(new String[] {GRANT_ID_VIEWS}, namespace);
        }

        public static SecurityTableSelector getGrantIdViewHelperSelector(final SqlNamespace namespace) {
            return new SecurityTableSelector(new String[] {GRANT_ID_VIEW_HELPERS}, namespace);
        }

        public static SecurityTableSelector getGrantIdTableSelector(final SqlNamespace namespace) {
            return new SecurityTableSelector(new String[] {GRANT_ID_TABLES}, namespace);
        }

        public static SecurityTableSelector getGrantExpressionTableSelector(final SqlNamespace namespace) {
            return new SecurityTableSelector(new String[] {GRANT_EXPRESSION_TABLES}, namespace);
        }

        /**
         * Matches grant views, view helpers, grant id tables and grant expression tables, but not
         * the security id table.
         */
        public static SecurityTableSelector getGrantIdTableOrViewSelector(final SqlNamespace namespace) {
            return new SecurityTableSelector(new String[] {
                GRANT_ID_VIEWS,
                GRANT_ID_VIEW_HELPERS,
                GRANT_ID_TABLES,
                GRANT_EXPRESSION_TABLES
            }, namespace);
        }

        public static SecurityTableSelector getSecurityIdTableSelector(final SqlNamespace namespace) {
            return new SecurityTableSelector(new String[] {SECURITY_ID_TABLE}, namespace);
        }

        public SecurityTableSelector(final String[] basePatterns, final SqlNamespace namespace) {
            super(getPatterns(basePatterns, namespace));
        }

        public SecurityTableSelector(final SqlNamespace namespace) {
            this(s_basePatterns, namespace);
        }

        /**
         * Builds one pattern per base pattern, in the same order, reading the client table name
         * once.
         */
        static String[] getPatterns(final String[] basePatterns, final SqlNamespace namespace) {
            final String suffix = namespace.getClientTableName().getName();
            final String[] result = new String[basePatterns.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = getPattern(basePatterns[i], suffix);
            }
            return result;
        }

        static String getPattern(String basePattern, String suffix) {
            return basePattern + suffix;
        }

    };

    public static Logger getLogger() {
        return new Logger();
    }

    SqlNamespace(final JdbcRowCache.Storage.SecurityClient securityClient) {
        m_securityClient = securityClient;
        // Names are reserved within the builder's group; enumerating them is not supported, so
        // getNames always throws.
        m_tableBaseNames = new NameSpace(getGroup()) {
            @Override
            public Iterable<NameSpace.Name> getNames() {
                throw new UnsupportedOperationException();
            }
        };
    }

    Group getGroup() {
        return m_securityClient.getBuilder().getGroup();
    }

    SqlName getClientTableName() {
        return m_securityClient.getTableName();
    }

    SqlName getAppSchemaName() throws SQLException {
        return m_securityClient.getSchemaContext().getAppSchemaName();
    }

    SqlName getDataSchemaName() throws SQLException {
        return m_securityClient.getSchemaContext().getDataSchemaName();
    }

    SqlName getRowIdentityColumnName() throws SQLException {
        return m_securityClient.getBuilder().getSqlQueryMetaData().getIdentityColumnName();
    }

    /**
     * The base name plus the client name, so "$AC_grant_global_id_" and ORDERS give
     * "$AC_grant_global_id_ORDERS".
     */
    SqlName getGlobalGrantIdTableName() {
        return GLOBAL_GRANT_ID_TABLE_BASE_NAME.append(getClientTableName());
    }

    SqlName getSecurityIdTableName() {
        return SECURITY_ID_TABLE_NAME;
    }

    SqlName getSecurityIdColumnName() {
        return SECURITY_ID_COLUMN_NAME;
    }

    SqlName getGrantExpressionIdentityTableName() {
        return GRANT_EXPRESSION_IDENTITY_TABLE_NAME;
    }

    SqlName getGrantExpressionChangeIdColumnName() {
        return GRANT_EXPRESSION_CHANGEID_COLUMN_NAME;
    }

    SqlName getGrantTableBaseName(boolean isGlobal) {
        return isGlobal ? GLOBAL_GRANT_ID_TABLE_BASE_NAME : GRANT_ID_TABLE_BASE_NAME;
    }

    SqlName getGrantViewName() {
        return GRANT_ID_VIEW_BASE_NAME.append(getClientTableName());
    }

    SqlName getGrantViewHelperName() {
        return GRANT_ID_VIEW_HELPER_BASE_NAME.append(getClientTableName());
    }

    /**
     * Reserves the base name in the namespace, which may alter it when makeUnique is true, then
     * joins the reserved name, an underscore only when makeUnique is true, and the client table
     * name. Returns null if the namespace rejects the name.
     */
    private SqlName createUniqueName(final SqlName baseName, boolean makeUnique) {
        try {
            String tempName =
                m_tableBaseNames.add(baseName.getName(),makeUnique).getName();
            return new SqlName(tempName + (makeUnique ? "_" : "") + getClientTableName().getName());
        } catch (InvalidNameException e) {
            assert getLogger().throwing(e,
                "createUniqueName failed: baseName = " + baseName.getName()
                + ", makeUnique = " + makeUnique);
            return null;
        }
    }

    /**
     * Global grant tables get a fixed name; other grant tables are made unique, so several can
     * exist for one client table.
     */
    SqlName createUniqueGrantTableName(boolean isGlobal) {
        assert getLogger().entering("global:=" + isGlobal);
        final SqlName result = createUniqueName(getGrantTableBaseName(isGlobal), !isGlobal);
        assert getLogger().exiting("result:=" + result.getName());
        return result;
    }

    SqlName createUniqueViewName() {
        final SqlName result = createUniqueName(GRANT_ID_VIEW_BASE_NAME, false);
        // The assertion expects the namespace to hand back the base name unchanged when makeUnique
        // is false, so the result equals getGrantViewName.
        assert result.equals(getGrantViewName());
        return result;
    }

    /**
     * Accepts any name matched by the default security patterns except the grant expression
     * identity table.
     */
    Collections.Selector rejectIdentityTable() {
        final SqlName.Selector identityTableSelector = new SqlName.Selector(getGrantExpressionIdentityTableName());
        return new SecurityTableSelector(this) {
            @Override
            public boolean select(final Object tableName) {
                return super.select(tableName) && !identityTableSelector.select(tableName);
            }
        };
    }

    public Collections.Selector getGrantTableNamesSelector() {
        return SecurityTableSelector.getGrantIdTableOrViewSelector(this);
    }

    /**
     * A name must pass the grant table or view selector and then moreSelector; because of &&,
     * moreSelector is never asked about names the first selector rejects.
     */
    public Collections.Selector getGrantTableNamesSelector(final Collections.Selector moreSelector) {
        return new Collections.Selector.Decorator(getGrantTableNamesSelector()) {
            @Override
            public boolean select(Object object) {
                return super.select(object) && moreSelector.select(object);
            }
        };
    }

    final JdbcRowCache.Storage.SecurityClient m_securityClient;

    final NameSpace m_tableBaseNames;

    private static final SqlName SECURITY_ID_TABLE_NAME = new SqlName("$AC_security_id");
    /**
     * The security id column shares its name with the security id table.
     */
    private static final SqlName SECURITY_ID_COLUMN_NAME = SECURITY_ID_TABLE_NAME;

    private static final SqlName GRANT_ID_TABLE_BASE_NAME = new SqlName("$AC_grant_id");
    private static final SqlName GLOBAL_GRANT_ID_TABLE_BASE_NAME = new SqlName("$AC_grant_global_id_");
    private static final SqlName GRANT_ID_VIEW_BASE_NAME = new SqlName("$AC_grant_id_view_");
    private static final SqlName GRANT_ID_VIEW_HELPER_BASE_NAME = new SqlName("$AC_grant_id_viewhelper_");

    private static final SqlName GRANT_EXPRESSION_IDENTITY_TABLE_NAME = new SqlName("$AC_grant_expression_identity");
    private static final SqlName GRANT_EXPRESSION_CHANGEID_COLUMN_NAME = new SqlName("$AC_grant_expression_changeId");
}
