/*
 * Static helpers for data-access classes. load builds an object from a column map through the
 * class's constructor that takes a single Map. The two write methods replace a file's contents:
 * the existing file is renamed to fname.bak, the new file is written, and the backup is deleted on
 * success. If the backup still exists in the finally block, it is moved back into place.
 */
package com.velsanor.cms.dao;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.dasein.persist.PersistenceException;

public abstract class BaseDAO {
	/**
	 * Constructor signatures are unique within a class, so at most one can match, and its
	 * parameter must be declared exactly as Map, not a subtype such as HashMap. setAccessible
	 * allows a private constructor to be used. Any reflection failure becomes a
	 * PersistenceException that carries only the original message.
	 */
	protected static Object load(Class cls, Map data) throws PersistenceException {
		Constructor[] constructors = cls.getDeclaredConstructors();
		
		for( int i=0; i<constructors.length; i++ ) {
			Class[] parameterTypes = constructors[i].getParameterTypes();
	
			if( parameterTypes.length == 1 && parameterTypes[0].equals(Map.class) ) {
				Object[] params = new Object[1];
				
				params[0] = data;
				constructors[i].setAccessible(true);
				try {
					return constructors[i].newInstance(params);
				}
				catch( InstantiationException e ) {
					throw new PersistenceException("Error instantiating an instance of '" + cls.getName() + "': " + e.getMessage());
				}
				catch( IllegalAccessException e ) {
					throw new PersistenceException("Illegal access to constructor for '" + cls.getName() + "': " + e.getMessage());				
				}
				catch( InvocationTargetException e ) {
					throw new PersistenceException("Invalid target for constructor call for '" + cls.getName() + "': " + e.getMessage());
				}
			}
		}
		throw new PersistenceException("No persistence constructor.");
	}
	
	public static void write(String fname, InputStream is) throws IOException {
		File file = new File(fname);
		File backup = null;
		
		// Any older .bak is deleted first so the rename can take its name. If the rename still
		// fails, the method throws before the original file is touched.
		if( file.exists() ) {
			backup = new File(fname + ".bak");
			
			if( backup.exists() ) {
				backup.delete();
			}
			if( !file.renameTo(backup) ) {
				throw new IOException("Unable to save backup: " + backup.getAbsolutePath());
			}
		}
		try {
			BufferedInputStream in = new BufferedInputStream(is);
			FileOutputStream os = new FileOutputStream(file);
			BufferedOutputStream out = new BufferedOutputStream(os);
			try {
				int c = in.read();

				while( c != -1 ) {
					out.write(c);
					c = in.read();
				}
				out.flush();
				in.close();
				out.close();
			}
			finally {
				os.close();
			}
			// Clearing backup marks success, so the finally block leaves the new file alone. If
			// anything above threw, the partial file is replaced by the saved one. When no earlier
			// file existed there is no backup, so a partial file stays.
			if( backup != null && backup.exists() ) {
				backup.delete();
				backup = null;
			}
		}
		finally {
			// restore the previous file if the new one could not be written
			if( backup != null && backup.exists() && file != null ) {
				if( file.exists() ) {
					file.delete();
				}
				backup.renameTo(file);
			}
			file = null;
		}
	}
	
	/**
	 * Same backup-and-restore sequence as the stream version, with the text encoded as UTF-8.
	 */
	protected static void write(String fname, String source) throws IOException {
		File file = new File(fname);
		File backup = null;
		
		if( file.exists() ) {
			backup = new File(fname + ".bak");
			
			if( backup.exists() ) {
				backup.delete();
			}
			if( !file.renameTo(backup) ) {
				throw new IOException("Unable to save backup: " + backup.getAbsolutePath());
			}
		}
		try {
			FileOutputStream fos = new FileOutputStream(file);
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
		
			try {
				writer.write(source);
				writer.flush();
				writer.close();
			}
			finally {
				fos.close();
			}
			if( backup != null && backup.exists() ) {
				backup.delete();
				backup = null;
			}
		}
		finally {
			// restore the previous file if the new one could not be written
			if( backup != null && backup.exists() && file != null ) {
				if( file.exists() ) {
					file.delete();
				}
				backup.renameTo(file);
			}
			file = null;
		}
	}
}
