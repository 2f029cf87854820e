/*
 * Adds three actions to Unity's player activity. The first is an image picker: its chosen content
 * URI goes back to the game object NotificationManager through onActivityResult. The other two
 * share a local image file and text, either to Instagram or through an email chooser. The
 * PICK_IMAGE request code links the picker's result to the request made here.
 */
package com.lanvonor.androidplugin;

import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class OverrideActivity extends UnityPlayerActivity {
	private static final int PICK_IMAGE = 1;
	
	public void openImageIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		// The result comes back to onActivityResult below with PICK_IMAGE as its request code.
		startActivityForResult(Intent.createChooser(intent, "Select Image"), PICK_IMAGE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick sends nothing to Unity.
		if (requestCode == PICK_IMAGE && resultCode == RESULT_OK) {
			UnityPlayer.UnitySendMessage("NotificationManager", "ImagePickerResponse", data.getData().toString());
		}
	}
	
	public void postToInstagram(String imageName, String text) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/*");
		share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imageName));
		share.putExtra(Intent.EXTRA_TEXT, text);
		share.setPackage("com.instagram.android");
		startActivity(share);
	}
	
	public void postToEmail(String imageName, String text) {
		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("message/rfc822");
		email.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imageName));
		email.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(email, "Send Email"));
	}
}
