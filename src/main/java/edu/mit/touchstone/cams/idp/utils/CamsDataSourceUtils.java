package edu.mit.touchstone.cams.idp.utils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * Obtains pooled JDBC connections from a JNDI data source and returns them.
 */
public class CamsDataSourceUtils
{
    //******************************************************************
    public Connection open(String dataSourceName)
    throws Exception
    {
        try
        {
            // Look up the data source and get a connection
            Context cx = new InitialContext();
            // Example: "jdbc/CAMS" is looked up as "java:comp/env/jdbc/CAMS".
            DataSource ds = (DataSource) cx.lookup("java:comp/env/" + dataSourceName);
            return ds.getConnection();
        }
        catch (Exception e)
        {
            throw new Exception(e.getMessage());
        }
    }

    //******************************************************************
    public void close(Connection dbConnection)
    throws Exception
    {
        // A null connection is a no-op.
        if (dbConnection == null)
        {
            return;
        }

        // Clean up the connection before returning it to the pool
        try
        {
            // Commits pending work when autocommit is off, so the connection goes back to the pool
            // with nothing uncommitted.
            if (!dbConnection.getAutoCommit()) dbConnection.commit();
        }
        catch (SQLException e)
        {
            // The connection still goes back to the pool when the commit fails.
            dbConnection.close();
            throw new Exception(e.getMessage());
        }

        // Return connection to the pool
        try
        {
            dbConnection.close();
        }
        catch (SQLException e)
        {
            throw new Exception(e.getMessage());
        }
    }

}
