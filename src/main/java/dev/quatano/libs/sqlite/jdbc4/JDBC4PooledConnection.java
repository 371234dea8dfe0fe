/*
 * Abstract PooledConnection base whose statement-listener registration methods accept a listener
 * and do nothing with it.
 */
package dev.quatano.libs.sqlite.jdbc4;

import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

public abstract class JDBC4PooledConnection implements PooledConnection
{
	public void addStatementEventListener( StatementEventListener listener )
	{
	}

	public void removeStatementEventListener( StatementEventListener listener )
	{
	}
}
