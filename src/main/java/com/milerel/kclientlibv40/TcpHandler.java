package com.milerel.kclientlibv40;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's client of the remote data server. Each session is one TCP connection that runs SQL
 * statements on the server and keeps the rows of the last one.
 *
 * Protocol, in java.io.DataOutput values: the client opens with the database type, name, user and
 * password, and the server answers 0, or 1 and its message. Then each statement goes as text and
 * is answered with 0, the rows changed (for a query, read), the column count, the row count and
 * every field as text, or with 1 and the database's message.
 */
public class TcpHandler
{
	static class Session
	{
		Socket socket;
		DataInputStream in;
		DataOutputStream out;
		ArrayList<String []> rows = new ArrayList<>();
		int position = 0;
		int updateCount = 0;
		String error = "";
	}

	final HashMap<Integer, Session> sessions = new HashMap<>();
	int nextHandle = 0;

	/**
	 * Connects to serverName:port (timeout in seconds, 0 for none) and opens the database there.
	 * Returns 0 with the handle in session, or non-zero with the reason in errorText and -1 in
	 * session. The remaining settings are the server's own and are not sent.
	 */
	synchronized int handleRemoteConnection(IntHolder session, int port, String serverName, int timeout,
			int tntTimeout, int waitTimeout, String encryptKey, boolean secure, String serverOptions, int clientNumber,
			String clientInfo, CDadosCarregados.DatabaseType dbType, String driverName, String databaseName,
			String userName, String password, int commandTimeout, String provider, int queryTimeout,
			String connectString, boolean useLocalTime, boolean useRemoteTime, SqlText errorText, Context context)
	{
		session.value = -1;
		Session s = new Session();
		s.socket = new Socket();
		try
		{
			s.socket.connect(new InetSocketAddress(serverName, port), timeout * 1000);
			s.in = new DataInputStream(new BufferedInputStream(s.socket.getInputStream()));
			s.out = new DataOutputStream(new BufferedOutputStream(s.socket.getOutputStream()));
			s.out.writeUTF(dbType.name());
			s.out.writeUTF(databaseName);
			s.out.writeUTF(userName);
			s.out.writeUTF(password);
			s.out.flush();
			if (s.in.readInt() != 0)
			{
				errorText.value = s.in.readUTF();
				s.socket.close();
				return 1;
			}
		}
		catch (IOException e)
		{
			errorText.value = CUtil.exceptionText(e);
			try
			{
				s.socket.close();
			}
			catch (IOException e1)
			{
			}
			return -1;
		}

		session.value = nextHandle++;
		sessions.put(session.value, s);
		return 0;
	}

	/**
	 * 0 on success, a positive value on an SQL error and a negative one when the connection is
	 * lost; getDatabaseError gives the text of either.
	 */
	synchronized int executeSql(int handle, String sql)
	{
		Session s = sessions.get(handle);
		try
		{
			s.out.writeUTF(sql);
			s.out.flush();
			if (s.in.readInt() != 0)
			{
				s.error = s.in.readUTF();
				return 1;
			}

			s.updateCount = s.in.readInt();
			int columns = s.in.readInt();
			int count = s.in.readInt();
			s.rows = new ArrayList<>();
			for (int row = 0; row < count; row++)
			{
				String [] fields = new String [columns];
				for (int column = 0; column < columns; column++)
				{
					fields[column] = s.in.readUTF();
				}
				s.rows.add(fields);
			}
			s.position = 0;
			return 0;
		}
		catch (IOException e)
		{
			s.error = CUtil.exceptionText(e);
			return -1;
		}
	}

	synchronized void getDatabaseError(int handle, SqlText errorText)
	{
		errorText.value = sessions.get(handle).error;
	}

	/**
	 * The rows of the last statement, each an array of its fields.
	 */
	synchronized Object getResultSet(int handle)
	{
		return sessions.get(handle).rows;
	}

	synchronized boolean fetchFirst(int handle)
	{
		Session s = sessions.get(handle);
		s.position = 0;
		return !s.rows.isEmpty();
	}

	/**
	 * Moves to the next row; false past the last one.
	 */
	synchronized boolean hasMore(int handle)
	{
		Session s = sessions.get(handle);
		s.position++;
		return s.position < s.rows.size();
	}

	synchronized boolean isEmpty(int handle)
	{
		Session s = sessions.get(handle);
		return s.position >= s.rows.size();
	}

	synchronized int getUpdateCount(int handle)
	{
		return sessions.get(handle).updateCount;
	}

	synchronized int getRecordCount(int handle)
	{
		return sessions.get(handle).rows.size();
	}

	/**
	 * Writes the field at index of the current row into value; leaves it as it is past the row.
	 */
	synchronized void getResultField(int handle, int index, SqlText value)
	{
		Session s = sessions.get(handle);
		if ((s.position < s.rows.size()) && (index < s.rows.get(s.position).length))
		{
			value.value = s.rows.get(s.position)[index];
		}
	}

	synchronized void removeConnection(int handle)
	{
		Session s = sessions.remove(handle);
		try
		{
			s.socket.close();
		}
		catch (IOException e)
		{
		}
	}
}
