/*
 * Static helpers for the update code. They join URL or path fragments, create and delete directory
 * trees, and widen file permissions. They also read exact byte counts from streams and do Base64
 * coding through reflection. Directory creation handles parents before the child, while deletion
 * handles children before the parent. The stream helpers loop over InputStream.read until they
 * reach the requested count, the end of the stream or a zero-length read.
 */
package com.talrifen;

import android.annotation.SuppressLint;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.List;

public final class TalrifenUtils
{
	private TalrifenUtils() 
	{
	}

	public static String completePath(String parent, String child)
	{
		if(parent == null || parent.length() == 0)
		{
			parent = child;
		}
		else if((parent != null && parent.length() > 0 && parent.charAt(parent.length() - 1) == '/')
				|| (child != null && child.length() > 0 && child.charAt(0) == '/'))
		{
			parent = parent + child;
		}
		else
		{
			if(child != null)
			{
				parent = parent + "/" + child;
			}
		}
		
		return parent;
	}
	
	public static void createDirectory(String filename)
	{
		createDirectory(filename, true);
	}
	
	public static void createDirectory(String filename, boolean writeable)
	{
		createDirectory(new File(filename), writeable);
	}
	
	public static void createDirectory(File file)
	{
		createDirectory(file, true);
	}
	
	public static void createDirectory(File file, boolean writeable)
	{
		// Ancestors are created first because mkdir makes only the last path element.
		File pfile = file.getParentFile();
		if(pfile != null && !pfile.exists())
		{
			createDirectory(pfile, writeable);
		}
		
		if(!file.exists())
		{
			file.mkdir();
			if(writeable)
			{
				// Non-recursive, since a directory made just now has no entries.
				changeFilePermission(file, false);
			}
		}
	}
	
	public static void removeFile(List<String> filenames)
	{
		for(int i = 0; i < filenames.size(); i++)
		{
			removeFile(filenames.get(i));
		}
	}
	
	public static void removeFile(String filename)
	{
		removeFile(new File(filename));
	}
	
	public static void removeFile(File file)
	{
		if(!file.exists())
		{
			return;
		}
		
		// Children are removed first because File.delete fails on a non-empty directory; if
		// listFiles returns null, the directory itself is left in place.
		if(file.isDirectory())
		{
			File[] files = file.listFiles();
			if(files == null)
			{
				return;
			}
			
			for(int i = 0; i < files.length; i++)
			{
				removeFile(files[i]);
			}
			file.delete();
		}
		else
		{
			file.delete();
		}
	}
	
	public static void changeFilePermission(String filename)
	{
		changeFilePermission(filename, true);
	}
	
	public static void changeFilePermission(String filename, boolean recursive)
	{
		changeFilePermission(new File(filename), recursive);
	}
	
	public static void changeFilePermission(File file)
	{
		changeFilePermission(file, true);
	}
	
	@SuppressLint("NewApi")
	public static void changeFilePermission(File file, boolean recursive)
	{
		if(!file.exists())
		{
			return;
		}
		
		// Readable and executable by everyone (ownerOnly false), writable only by the owner
		// (ownerOnly true).
		file.setReadable(true, false);
		file.setWritable(true, true);	
		file.setExecutable(true, false);
		if(file.isDirectory()==true)
		{
			file.setExecutable(true, false);
			// The one-argument overloads pass recursive as true, so they walk the whole tree.
			if(recursive)
			{
				File[] files = file.listFiles();
				if(files == null)
				{
					return;
				}
				
				for(int i = 0; i < files.length; i++)
				{
					changeFilePermission(files[i], recursive);
				}
			}
		}
	}
	
	public static int read(InputStream in, byte[] buf) throws IOException
	{
		return read(in, buf, 0, buf.length);
	}
	
	public static int read(InputStream in, byte[] buf, int offset, int length) throws IOException
	{
		int tsz=0;
		int rsz=0;

		// Loops because a single read may return fewer bytes than asked. End of stream returns the
		// negative value even after partial reads: asking for 100 bytes, getting 60 and then -1
		// returns -1 with 60 bytes already in buf. A zero-length read stops early and returns the
		// partial count.
		while(tsz < length) 
		{
			rsz = in.read(buf, offset + tsz, length - tsz);
			if(rsz < 0)
			{
			    return rsz;
			}
			else if(rsz == 0)
			{
			    break;
			}
			tsz += rsz;
		}
		
		return tsz;
	}
	
	public static int read(InputStream in, OutputStream out, int length) throws IOException
	{
		// Copies through an 8192-byte buffer, asking for at most that much per read, so a length
		// of 20000 is read as 8192, 8192 and 3616.
		byte[] buf = new byte[8192]; 
		int tsz=0;
		int rsz=0;
		
		while(tsz < length) 
		{
			rsz = in.read(buf, 0, ((length - tsz) >= 8192 ? 8192 : (length - tsz))); 
			if(rsz < 0)
			{
			    return rsz;
			}
			else if(rsz == 0)
			{
			    break;
			}
			out.write(buf, 0, rsz);
			tsz += rsz;
		}
		
		return tsz;
	}
	
	public static void write(OutputStream out, byte[] buf) throws IOException
	{
		out.write(buf);
	}
	
	public static void write(OutputStream out, byte[] buf, int offset, int size) throws IOException
	{
		out.write(buf, offset, size);
	}
	
	public static void write(OutputStream out, InputStream in, int size) throws IOException
	{
		// The count or end-of-stream result from read is discarded.
		read(in, out, size);
	}
		
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static byte[] encodeBase64(byte[] binaryData) throws Exception
	{
		byte[] buf = null;

		// org.apache.commons.codec.binary 패키지에서 호출
		Class Base64 = Class.forName("org.apache.commons.codec.binary.Base64");
		Class[] parameterTypes = {byte[].class};
		Method encodeBase64 = Base64.getMethod("encodeBase64", parameterTypes);

		Object [] arguments = { binaryData };
		// encodeBase64 is static, so the receiver passed to invoke is ignored.
		buf = (byte[])encodeBase64.invoke(Base64, arguments);

		return buf;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static byte[] decodeBase64(byte[] base64Data) throws Exception
	{
		byte[] buf = null;
		
		// org.apache.commons.codec.binary 패키지에서 호출
		Class Base64 = Class.forName("org.apache.commons.codec.binary.Base64");
		Class[] parameterTypes = {byte[].class};
		Method decodeBase64 = Base64.getMethod("decodeBase64", parameterTypes);
		
		Object [] arguments = {base64Data};
		buf = (byte[])decodeBase64.invoke(Base64, arguments);
		
		return buf;
	}
	
}
