/*
 * Shows a chain of AlertDialogs for browsing folders. Each call to show lists the sorted
 * subfolders of one path. Tapping an entry opens a new dialog for that subfolder, or for the
 * parent through the first row. The select button hands the folder being shown to the listener,
 * and cancel hands it null. Nothing carries over between dialogs except the activity and the
 * listener, so each level rebuilds its list from the file system.
 */
package jp.co.dradelor.gweb.apps.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.dradelor.gweb.crossc.R;

//**********************************************************************************
//処理全体説明
//	フォルダ選択ダイアログ（Android 4.4以前のUSB接続用）
//	表示中フォルダのサブフォルダを一覧表示し、選んだフォルダへ移動する
//	先頭の行で上のフォルダへ戻り、選択ボタンで表示中のフォルダをリスナーへ渡す
//	キャンセルボタンではnullを渡す
//
//**********************************************************************************
public class FolderSelectDialog
{
	/*
	 * フォルダ選択結果の通知先
	 */
	public interface OnFolderSelectDialogListener
	{
		void onClickFolderSelect(File file);
	}

	private final Activity mActivity;
	private OnFolderSelectDialogListener mListener;

	public FolderSelectDialog(Activity pActivity)
	{
		mActivity = pActivity;
	}

	public void setOnFolderSelectDialogListener(OnFolderSelectDialogListener pListener)
	{
		mListener = pListener;
	}

	/*
	 * 指定パスのフォルダ一覧を表示
	 */
	public void show(String pPath)
	{
		final File current = new File(pPath);
		final List<File> folders = new ArrayList<File>();
		// listFiles gives null when the path is not a readable directory, so the dialog then shows
		// only the up row, or no rows at the root.
		File[] children = current.listFiles();
		if (children != null)
		{
			Arrays.sort(children);
			for (File child : children)
			{
				if (child.isDirectory())
				{
					folders.add(child);
				}
			}
		}

		// The up row is added only when a parent exists, so at the file system root row 0 is
		// already the first subfolder.
		final boolean hasParent = current.getParentFile() != null;
		List<String> names = new ArrayList<String>();
		if (hasParent)
		{
			names.add(mActivity.getString(R.string.filelist_btn_dir_up));
		}
		for (File folder : folders)
		{
			names.add(folder.getName() + File.separator);
		}

		new AlertDialog.Builder(mActivity)
				.setTitle(current.getPath())
				.setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if (hasParent && which == 0)
						{
							show(current.getParent());
						}
						else
						{
							// With an up row every index is shifted by one: for example, row 2
							// maps to folders index 1.
							show(folders.get(hasParent ? which - 1 : which).getPath());
						}
					}
				})
				.setPositiveButton(R.string.dialog_btn_select, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Without a listener the choice is dropped and the dialog simply closes.
						if (mListener != null)
						{
							mListener.onClickFolderSelect(current);
						}
					}
				})
				.setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if (mListener != null)
						{
							mListener.onClickFolderSelect(null);
						}
					}
				})
				.show();
	}
}
