/*
 * Finds the username, the user's email address, linked to an alternate security ID of a given
 * type, using a JNDI data source. Three overloads chain together: the first supplies the default
 * data source name, the second opens a connection through CamsDataSourceUtils and always closes
 * it, and the third runs the prepared query on a given connection. Database errors are rethrown as
 * plain Exceptions carrying only the original message.
 */
package edu.mit.touchstone.cams.idp.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CamsAltIdUtils
{
    /**
     * Looked up by CamsDataSourceUtils under java:comp/env.
     */
    private String dataSourceName = "jdbc/CAMS";

    private Connection dbConnection = null;

    /* Bind variables:
     * - alternate security ID name
     * - alternate security ID type
     */
    private String userByAltIdQuery = "select t1.emailAddress as username" +
                                      " from ExternalUser t1, AltSecurityId t2" +
                                      " where t2.altSecName = ?" +
                                      " and t2.type = ?" +
                                      " and t1.extIdNumber = t2.extIdNumber" +
                                      " and !t1.deleted" +
                                      " and !t1.deactivated";

    //***************************************************************
    // Returns true if the alternate security ID belongs to a user, false otherwise.
    public boolean getUserByAltId(String altIdName,
                                  int altIdType,
                                  StringBuffer usernameBuffer)
    throws Exception
    {
        // Use global dataSourceName field
         return getUserByAltId(dataSourceName, altIdName, altIdType, usernameBuffer);
    }

    //***************************************************************
    // Returns true if the alternate security ID belongs to a user, false otherwise.
    public boolean getUserByAltId(String dataSourceName,
                                  String altIdName,
                                  int altIdType,
                                  StringBuffer usernameBuffer)
    throws Exception
    {
        // Stays false when the lookup finds no row.
        boolean status = false;
        
        Connection dbConnection = null;
        CamsDataSourceUtils ds = new CamsDataSourceUtils();
        try
        {
            try
            {
                // A new connection is opened and closed on each call.
                dbConnection = ds.open(dataSourceName);

                status = getUserByAltId(dbConnection, altIdName, altIdType, usernameBuffer);
            }
            catch (Exception e)
            {
                // Only the message is carried over, so callers get a plain Exception without the
                // original type or stack.
                throw new Exception(e.getMessage());
            }
        } finally
        {
            try
            {
                // An exception thrown while closing here replaces any exception coming from the
                // try block.
                if (dbConnection != null) ds.close(dbConnection);
            } catch (Exception e)
            {
                throw new Exception(e.getMessage());
            }
        }
        return status;
    }

    //***************************************************************
    // Returns true if the alternate security ID belongs to a user, false otherwise.
    public boolean getUserByAltId(Connection dbConnection,
                                  String altIdName,
                                  int altIdType,
                                  StringBuffer usernameBuffer)
    throws Exception
    {
        ResultSet rs = null;
        PreparedStatement stmt = null;

        // True only when at least one row matches.
        boolean result = false;

        try
        {
            stmt = prepareUserQueryStatement(dbConnection,
                                             userByAltIdQuery,
                                             altIdName,
                                             altIdType);

            rs = stmt.executeQuery();

            // Only the first row is used when several match; the username is appended without
            // clearing the buffer, so callers pass an empty one.
            if (rs.next())
            {
                usernameBuffer.append(rs.getString("username"));
                result = true;
            }
        }
        catch (SQLException e)
        {
            throw new Exception(e.getMessage());
        }
        finally
        {
        // Close the prepared statement and the result set
            try
            {
                // The result set is closed before the statement that produced it.
                if (rs != null) rs.close();
                if (stmt != null) stmt.close();
            }
            catch (SQLException e)
            {
                throw new Exception(e.getMessage());
            }
        }
        return result;
    }

    //***************************************************************
    private PreparedStatement prepareUserQueryStatement(Connection dbConnection,
                                                        String sql,
                                                        String name,
                                                        int type)
    throws SQLException
    {
        // Positions 1 and 2 fill the query's altSecName and type placeholders in that order.
        PreparedStatement stmt = dbConnection.prepareStatement(sql);

        stmt.setString(1, name);
        stmt.setInt(2, type);

        return stmt;
    }
}
