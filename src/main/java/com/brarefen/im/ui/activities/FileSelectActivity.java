/*
 * Lets the user browse the external storage tree and pick one file, which is handed back to the
 * caller as a file Uri through setResult. Browsing starts at the external storage root. Tapping a
 * directory or the ".." entry pushes the current path onto mHistory before moving, and Back pops
 * that stack until it is empty. Each move goes through fill(), which reloads the adapter, scrolls
 * to the top and updates the path label. fill() runs again once read permission is granted, so a
 * listing made before the grant is refreshed.
 */
package com.brarefen.im.ui.activities;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brarefen.im.R;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileSelectActivity extends TalkActivity
{	
	/**
	 * The chosen file comes back to the parent's onActivityResult under requestCode, as the Uri in
	 * the result intent's data.
	 */
	public static void launch(TalkActivity parent, int requestCode)
	{
		Intent i = new Intent(parent, FileSelectActivity.class);			
		parent.startActivityForResult(i, requestCode);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Stops the setup here when the inherited mLoadingInterrupted flag is set, so no views or
		// adapter are created.
		if (mLoadingInterrupted)
			return;
		
		setContentView(R.layout.ft_file_select_window_layout);
		mCurrentPath = Environment.getExternalStorageDirectory();
		
		mPathLabel = (TextView) findViewById(R.id.ft_file_select_path);
		mList = (ListView) findViewById(R.id.ft_file_select_list);
		mAdapter = new FilesAdapter();
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(new ListView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapter_view, View child, int index, long id)
			{
				FilesAdapter.FileEntry entry = mAdapter.getItem(index);
				if (entry.mIsUp || entry.mFile.isDirectory())
				{
					// The old path is pushed even when the ".." entry is taken, so Back from a
					// parent returns to the child it was opened from.
					mHistory.add(mCurrentPath.getAbsolutePath());
					mCurrentPath = entry.mFile;
					fill();
				}
				else if (entry.mFile.isFile())
				{
					// Entries that are neither a file nor a directory fall through both branches,
					// and the click does nothing.
					setResult(RESULT_OK, new Intent().setData(Uri.fromFile(entry.mFile)));
					finish();
				}
			}
		});
		
		fill();
		PermissionsDialog.checkPermissions(permissionsHandler, true, Manifest.permission.READ_EXTERNAL_STORAGE);
	}
	
	@Override
	public void onBackPressed()
	{
		// History is a stack of absolute paths. Popping the newest one steps back one move, and
		// when it is empty the default Back behavior closes the screen.
		if (mHistory.size() > 0)
		{
			String path = mHistory.remove(mHistory.size() - 1);
			mCurrentPath = new File(path);
			fill();
		}
		else
			super.onBackPressed();
	}
	
	private void fill()
	{
		mAdapter.fill(mCurrentPath);
		mList.setSelection(0);
		updatePath();		
	}
	
	private void updatePath()
	{
		mPathLabel.setText(mCurrentPath.getAbsolutePath());
	}

	/**
	 * Absolute paths of directories left by forward moves, in visit order, with the newest at the
	 * end.
	 */
	private ArrayList<String> mHistory = new ArrayList<String>();
	
	private File mCurrentPath;
	
	private TextView mPathLabel;
	
	private ListView mList;
	
	private FilesAdapter mAdapter;
	
	public static class FilesAdapter extends BaseAdapter
	{
		public FilesAdapter()
		{			
		}
		
		/**
		 * A null result from listFiles, or any Throwable it raises, is treated as an empty
		 * directory, so an unreadable folder shows only "..".
		 */
		private void fill(File path)
		{
			mEntries.clear();
			
			File[] entries = null;
			
			try
			{
				entries = path.listFiles();
			}
			catch (Throwable ex)
			{				
			}
			
			if (entries == null)
				entries = new File[0];
			
			ArrayList<File> files = new ArrayList<File>();
			Collections.addAll(files, entries);
			
			// directories first, then by path
			Collections.sort(files, new Comparator<File>()
			{
				// Directories sort before files, and ties use File.compareTo on the paths. For
				// example, [b.txt, c/, a/] becomes [a/, c/, b.txt].
				@Override
				public int compare(File lhs, File rhs)
				{
					if (lhs.isDirectory() && rhs.isFile())
						return -1;
					else if (rhs.isDirectory() && lhs.isFile())
						return 1;
					else
						return lhs.compareTo(rhs);
				}
			});
			
			for (File file : files)
				mEntries.add(new FileEntry(file, false));
			
			// The ".." entry is inserted at index 0 after sorting, so it stays on top. It is
			// absent at the filesystem root, where getParentFile returns null.
			if (path != null && path.getParentFile() != null)
				mEntries.add(0, new FileEntry(path.getParentFile(), true));
			
			notifyDataSetInvalidated();
		}
		
		@Override
		public int getCount()
		{
			return mEntries.size();
		}
		
		@Override
		public FilesAdapter.FileEntry getItem(int index)
		{
			return mEntries.get(index);
		}
		
		@Override
		public long getItemId(int index)
		{
			return index;
		}
		
		@Override
		public View getView(int index, View cached_view, ViewGroup parent)
		{
			View view = cached_view;
			if (view == null)
				view = View.inflate(TalkApplication.INSTANCE, R.layout.ft_file_select_item, null);
			
			ImageView icon = (ImageView) view.findViewById(R.id.ft_file_select_item_icon);
			TextView name = (TextView) view.findViewById(R.id.ft_file_select_item_name);
			TextView size = (TextView) view.findViewById(R.id.ft_file_select_item_size);
			
			FilesAdapter.FileEntry item = getItem(index);
			
			// The size line is hidden first because views are recycled, and a row previously used
			// for a file or directory would otherwise keep showing its old size text.
			size.setVisibility(View.GONE);
			
			if (item.mIsUp)
			{
				icon.setImageResource(R.drawable.ft_ic_dir);
				name.setText("..");
			}
			else if (item.mFile.isDirectory())
			{
				icon.setImageResource(R.drawable.ft_ic_dir);
				name.setText(item.mFile.getName());
				size.setVisibility(View.VISIBLE);
				size.setText(String.format(FastResources.getText(R.string.ft_file_select_item_dir_hint).toString(), item.mSubFilesCount, item.mSubdirsCount));
			}
			else
			{
				icon.setImageResource(R.drawable.ft_ic_file);
				name.setText(item.mFile.getName());
				size.setVisibility(View.VISIBLE);
				size.setText(StringUtils.getSizeLabel(item.mFile.length()));
			}
			
			return view;
		}
		
		private static class FileEntry
		{
			private FileEntry(File file, boolean is_up)
			{
				mFile = file;
				mIsUp = is_up;
				// Child counts are computed once, when the entry is built, with one listFiles call
				// per listed subdirectory. Only direct children are counted, and an unreadable
				// subdirectory counts as 0 and 0.
				if (!is_up && file.isDirectory())
				{
					File[] subfiles = file.listFiles();
					if (subfiles == null)
						subfiles = new File[0];
					
					for (File subfile : subfiles)
					{
						if (subfile.isFile())
							mSubFilesCount++;
						else if (subfile.isDirectory())
							mSubdirsCount++;
					}
				}
			}
			
			private boolean mIsUp;
			
			private File mFile;
			
			private int mSubFilesCount;
			
			private int mSubdirsCount;
		}
		
		private ArrayList<FilesAdapter.FileEntry> mEntries = new ArrayList<FilesAdapter.FileEntry>();
	}

    @Nullable
    private PermissionsDialog.PermissionsGrantResult permissionsHandler = new PermissionsDialog.PermissionsGrantResult()
    {
        @Override
        public void onPermissionGranted()
        {
            fill();
        }
    };
}
