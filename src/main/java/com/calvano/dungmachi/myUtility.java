/*
 * Static helpers shared across the game: a time-seeded random source with shuffles, selection
 * sorts that order index arrays, one wall-clock timer, save slots serialized from
 * MainActivity.pref, and a dialog and browser launch through myGraphic.mContext. init_random must
 * run before get_random or the shuffles. Saves rotate through define.FILE_NUMBER files chosen by
 * save_num, and load_data reads the slot given by id modulo that count.
 */
package com.calvano.dungmachi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Random;

public class myUtility {

	public static Random rnd;
	
	public static void init_random()
	{
		rnd = new Random(System.currentTimeMillis());
	}

	public static int get_random( int num )
	{
		// Returns 0 to num-1; for num of 1 or less it returns 0 without calling nextInt, which
		// rejects a bound of 0 or less.
		if ( num <= 1 )
		{
			return(0);
		}
		return(rnd.nextInt(num));
	}
	public static void s_shuffle( int[] buf,int num)
	{
		// Each of the first num positions is swapped with a random position in 0 to num-1, so
		// entries past num are untouched.
		for( int j = 0; j < num; j++ )
		{
			int k = get_random(num);
			int tmp = buf[j];
			buf[j] = buf[k];
			buf[k] = tmp;
		}
	}
	public static void s_shuffle2( int[] buf,int num)
	{
		for( int j = 0; j < num; j++ )
		{
			// Filling 0 to num-1 first makes the result a random permutation, such as {2,0,3,1}
			// for num 4.
			buf[j] = j;
		}
		s_shuffle(buf,num);
	}
/*
//=============================================
// ソート(選択ソートのはず)
// (buf == value , index == ソートされたindex)
//=============================================
*/
	public static void sort_index(int[] index,int[] value,int num)
	{
		// Orders index so that value ascends, leaving value unchanged; value {5,1,3} gives index
		// {1,2,0}.
		for (int i = 0; i < num; i++)
		{
			index[i] = i;
		}
		for (int i = 0; i < (num -1); i++)
		{
			for (int j = (i); j < (num); j++)
			{
				if (value[index[i]] > value[index[j]])
				{
					int tmp = index[i];
					index[i] = index[j];
					index[j] = tmp;
				}
			}
		}
	}
	//==================
	// indexを初期化せずにソートする場合
	//==================
	public static void sort_indexb(int[] index,int[] value,int num)
	{
		// The caller's index must already hold valid positions into value, and only their order
		// changes.
		for (int i = 0; i < (num -1); i++)
		{
			for (int j = (i); j < (num); j++)
			{
				if (value[index[i]] > value[index[j]])
				{
					int tmp = index[i];
					index[i] = index[j];
					index[j] = tmp;
				}
			}
		}
	}
	//==================
	// ソート 番号順降順 (buf == 個数 , indexに番号を入れる)
	//==================
	public static void sort_index2(int[] index,int[] value,int num)
	{
		// Descending order; value {5,1,3} gives index {0,2,1}.
		for (int i = 0; i < num; i++)
		{
			index[i] = i;
		}
		for (int i = 0; i < (num -1); i++)
		{
			for (int j = (i); j < (num); j++)
			{
				if (value[index[i]] < value[index[j]])
				{
					int tmp = index[i];
					index[i] = index[j];
					index[j] = tmp;
				}
			}
		}
	}
	//==================
	// 値もソートする場合
	//==================
	public static void sort_index2b(int[] index,int[] value,int num)
	{
		// Sorts value itself in descending order and moves index in step; value {1,3} with index
		// {0,1} becomes {3,1} and {1,0}.
		for (int i = 0; i < (num -1); i++)
		{
			for (int j = (i); j < (num); j++)
			{
				if (value[i] < value[j])
				{
					int tmp = index[i];
					index[i] = index[j];
					index[j] = tmp;
					tmp = value[i];
					value[i] = value[j];
					value[j] = tmp;
				}
			}
		}
	}
	/**
	 * The only start time, so each start_timer call overwrites the previous one.
	 */
	static long sTime;
	public static long GetTickCount()
	{
		return(System.currentTimeMillis());
	}
	public static void start_timer()
	{
		sTime = GetTickCount();
	}
	public static boolean check_timer(long tick)
	{
		// True once tick ms have passed; for example, a timer started at 1000 with tick 500 is
		// true from 1500 on.
		if ((sTime + tick) <= GetTickCount())
		{
			return(true);
		}
		return(false);
	}
	public static myPrefEntry load_data(int id) {
		
		// Returned unchanged if the file is missing or cannot be read or cast.
		myPrefEntry inpref = new myPrefEntry();
		
		// Reads file id % FILE_NUMBER. On any failure the default new myPrefEntry is returned, and the
		// streams are closed either way.
		try (FileInputStream fis = new FileInputStream(MainActivity.myPath+define.SAVE_FILE_NAME+String.valueOf(id % define.FILE_NUMBER));
				ObjectInputStream ois = new ObjectInputStream(fis)) {
			inpref = (myPrefEntry) ois.readObject();
		} catch (Exception e) {
            System.err.println(e);
		}
		Log.d("load_data","sum="+inpref.sum);
		return(inpref);
	}
	public static void save_data()
	{
		// The count is incremented before writing, so the saved object carries the new number;
		// with a FILE_NUMBER of 3, going from 4 to 5 writes slot 2.
		MainActivity.pref.save_num++;
        try (FileOutputStream fos = new FileOutputStream(MainActivity.myPath+define.SAVE_FILE_NAME+String.valueOf(MainActivity.pref.save_num % define.FILE_NUMBER));
				ObjectOutputStream oos = new ObjectOutputStream(fos)) {
			oos.writeObject(MainActivity.pref);
        } catch (IOException e) {
            // Only IOException is caught; on failure the count stays incremented and the error is
            // printed.
            System.err.println(e);
        }
        Log.d("save_data","sum="+MainActivity.pref.sum);
	}
	public static void messageBox(String title,String str)
	{
		new AlertDialog.Builder(myGraphic.mContext)
    		.setTitle(title)
    		.setIcon(R.drawable.ic_launcher)
    		.setMessage(str)
    		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    			// The empty handler lets OK simply dismiss the dialog.
    			public void onClick(DialogInterface dialog, int whichButton) {}
    			})
    		.show();	//このshow()を忘れずに
	}
	public static void open_url(String url)
	{
		//Webページを開く
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);				
		// Throws ActivityNotFoundException if no installed app can view the URI.
		myGraphic.mContext.startActivity(intent);
	}
	//    ２点が等しいかどうかを判定する関数
	public static boolean EqualPoint(point pt1,point pt2)
	{
		// Compares coordinates only, so a null point throws.
		if (pt1.x == pt2.x &&
			pt1.y == pt2.y)
		{
			return(true);
		}
		return(false);
	}

}
