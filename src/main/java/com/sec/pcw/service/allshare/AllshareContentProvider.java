/*
 * Lets rows be inserted into, or all cleared from, a named table in the database the parent
 * provider opens. initialize must succeed first, or both methods return -1. A caught SQLException
 * is logged and leaves the result at 0.
 */
package com.sec.pcw.service.allshare;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.sec.pcw.util.Logger;
import com.sec.pcw.service.content.PCloudContentProvider;

// Content Provider for allshare

public class AllshareContentProvider extends PCloudContentProvider
{
	private static final String TAG = AllshareContentProvider.class.getSimpleName().toString();
	private SQLiteDatabase database;   

	public final boolean initialize(Context context) 
	{
		// The field is copied from super.database only after openDatabase succeeds, so a failed
		// open leaves it unchanged.
		if(!openDatabase(context))
			return false;
		else
			database = super.database;
		
		return true;
	}
	
	public final long insertRow(String table, ContentValues values)
    {
        long id = 0;
        
        if(database == null)
            id = -1;
        else
        {
	        try
	        {
	            // A caught SQLException keeps id at its initial 0.
	            id = database.insert(table, null, values);
	        }
	        catch(SQLException ex)
	        {
	            Logger.e(TAG, ex.getMessage());
	        }
        }
        
        return id;
    }
	
	public final int deleteRows(String table)
	{
		int rows = 0;
	    
	    if(database == null)
	        rows = -1;
	    else
	    { 
		    try
		    {
		        // With no where clause, every row in the table is deleted.
		        rows = database.delete(table, null, null);
		    }
		    catch(SQLException ex)
		    {
		    	Logger.e(TAG, ex.getMessage());
		    }
	    }
	    
	    return rows;
	}
}
