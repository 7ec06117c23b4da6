// Stand-in for droidninja's file picker builder (no registry serves it): the members the app calls.
// pickPhoto hands over to the system picker for images and/or videos; the result (data.getData())
// comes back to the fragment's or the activity's onActivityResult. The picker's own display options
// (camera, gifs, folder view, select all, orientation) have no counterpart there and are kept only
// as calls.
package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class FilePickerBuilder {
    private int maxCount = 1;
    private String title;
    private boolean images = true;
    private boolean videos;

    public static FilePickerBuilder getInstance() {
        return new FilePickerBuilder();
    }

    public FilePickerBuilder setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    public FilePickerBuilder setActivityTitle(String title) {
        this.title = title;
        return this;
    }

    public FilePickerBuilder enableVideoPicker(boolean enable) {
        videos = enable;
        return this;
    }

    public FilePickerBuilder enableImagePicker(boolean enable) {
        images = enable;
        return this;
    }

    public FilePickerBuilder enableCameraSupport(boolean enable) {
        return this;
    }

    public FilePickerBuilder showGifs(boolean show) {
        return this;
    }

    public FilePickerBuilder showFolderView(boolean show) {
        return this;
    }

    public FilePickerBuilder enableSelectAll(boolean enable) {
        return this;
    }

    public FilePickerBuilder withOrientation(int orientation) {
        return this;
    }

    public void pickPhoto(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(chooser(), requestCode);
    }

    public void pickPhoto(Activity activity, int requestCode) {
        activity.startActivityForResult(chooser(), requestCode);
    }

    private Intent chooser() {
        ArrayList<String> types = new ArrayList<>();
        if (images) types.add("image/*");
        if (videos) types.add("video/*");
        // The system picker enforces no count, so a max of 5 only allows multiple selection with
        // no limit, and a multiple pick comes back in getClipData, not getData.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .setType(types.size() == 1 ? types.get(0) : "*/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]))
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1);
        return Intent.createChooser(intent, title);
    }
}
