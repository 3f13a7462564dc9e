/*
 * Stand-in for the remote data server, which is outside code and not part of this library. It
 * speaks TcpHandler's protocol on a loopback port: each connection opens the SQLite file that the
 * client names (databaseName, in the server's folder) through sqlite-jdbc, runs the statements it
 * receives and answers their rows, counts and errors. The database type, user and password are
 * read and not checked.
 *
 * Start: java -cp <test class path> dataserver.DataServer PORT FOLDER
 * (the tests and the README example start it in-process on a free port).
 */
package dataserver;

import org.sqlite.SQLiteDataSource;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class DataServer implements Closeable
{
	private final ServerSocket listener;
	private final File folder;

	/** Listens on port (0 for a free one) of the loopback address. */
	public DataServer(int port, File folder) throws IOException
	{
		this.folder = folder;
		listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		startThread(this::acceptClients);
	}

	public int getPort()
	{
		return listener.getLocalPort();
	}

	@Override
	public void close() throws IOException
	{
		listener.close();
	}

	private static void startThread(Runnable work)
	{
		Thread thread = new Thread(work, "data-server");
		thread.setDaemon(true);
		thread.start();
	}

	private void acceptClients()
	{
		try
		{
			while (true)
			{
				Socket client = listener.accept();
				startThread(() -> serve(client));
			}
		}
		catch (IOException closed)
		{
		}
	}

	private void serve(Socket client)
	{
		try (Socket socket = client;
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream())))
		{
			in.readUTF(); // database type
			String databaseName = in.readUTF();
			in.readUTF(); // user
			in.readUTF(); // password

			SQLiteDataSource source = new SQLiteDataSource();
			source.setUrl("jdbc:sqlite:" + new File(folder, databaseName).getPath());
			Connection database;
			try
			{
				database = source.getConnection();
			}
			catch (SQLException e)
			{
				out.writeInt(1);
				out.writeUTF(String.valueOf(e.getMessage()));
				out.flush();
				return;
			}
			out.writeInt(0);
			out.flush();

			try (Connection db = database; Statement statement = db.createStatement())
			{
				while (true)
				{
					answer(statement, in.readUTF(), out);
					out.flush();
				}
			}
		}
		catch (IOException | SQLException e)
		{
			// the client has gone: its connection, and any transaction left open, end here
		}
	}

	private static void answer(Statement statement, String sql, DataOutputStream out) throws IOException
	{
		List<String []> rows = new ArrayList<>();
		int columns = 0;
		int changed;
		try
		{
			if (statement.execute(sql))
			{
				try (ResultSet result = statement.getResultSet())
				{
					columns = result.getMetaData().getColumnCount();
					while (result.next())
					{
						String [] row = new String [columns];
						for (int i = 0; i < columns; i++)
						{
							String field = result.getString(i + 1);
							row[i] = (field == null) ? "" : field;
						}
						rows.add(row);
					}
				}
				changed = rows.size();
			}
			else
			{
				changed = statement.getUpdateCount();
			}
		}
		catch (SQLException e)
		{
			out.writeInt(1);
			out.writeUTF(String.valueOf(e.getMessage()));
			return;
		}

		out.writeInt(0);
		out.writeInt(changed);
		out.writeInt(columns);
		out.writeInt(rows.size());
		for (String [] row : rows)
		{
			for (String field : row)
			{
				out.writeUTF(field);
			}
		}
	}

	public static void main(String [] args) throws Exception
	{
		DataServer server = new DataServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("data server on 127.0.0.1:" + server.getPort() + ", folder " + args[1]);
		Thread.currentThread().join();
	}
}
