/*
 * Lets a screen attach up to three photos, taken with the camera or picked from the gallery, and
 * show them as thumbnails and in a zoomable dialog. Camera shots are written to a timestamped file
 * in the temporary folder; gallery picks are copied there under a timestamped name. Both go into
 * the shared photos list, which loadPhotos draws into the three image views. Requests either go
 * through launchers registered on a fragment or through the activity with the REQUEST_ codes, so
 * setPhotoViews must run before anything draws. saveTempPhotos later moves each temp file into the
 * pictures folder.
 */
package mic.app.gastosdiarios.files;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityLicensePurchase;
import mic.app.gastosdiarios.ads.RewardedManager;
import mic.app.gastosdiarios.models.ModelPhoto;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.PurchaseManager;
import mic.app.gastosdiarios.utils.Theme;

public class CapturePhotos
{
    /**
     * Request codes passed to the activity when no fragment is given; that activity's own result
     * callbacks receive them.
     */
    public static final int REQUEST_CAMERA = 1001;

    public static final int REQUEST_GALLERY = 1002;

    public static final int REQUEST_PERMISSION_CAMERA = 1003;

    public static final int REQUEST_PERMISSION_GALLERY = 1004;

    private static final String TAG = "CAPTURE_PHOTOS";

    private final Activity activity;

    private final Context context;

    private final FileManager fileManager;

    private final CustomDialog customDialog;

    private final Functions functions;

    private final MediaStoreManager mediaStoreManager;

    private final PurchaseManager purchaseManager;

    private ImageView imageView01, imageView02, imageView03;

    private LinearLayout layoutPhotos;

    private Fragment fragment;

    private ActivityResultLauncher<String> requestPermissionCamera;

    private ActivityResultLauncher<String> requestPermissionGallery;

    private ActivityResultLauncher<Intent> requestPhotoFromCamera;

    private ActivityResultLauncher<Intent> requestPhotoFromGallery;

    /**
     * Changes on each click of the rotate button and is reset to 0 each time a photo dialog opens.
     */
    private int rotate = 0; //index into the rotation angles of the photo dialog

    /**
     * Ordered list of attached photos; index i is shown in thumbnail i, so order matters when
     * deleting.
     */
    private List<ModelPhoto> photos = new ArrayList<>();

    /**
     * Destination file of the capture in progress, set by dispatchIntentCamera and read then
     * cleared by attendImageFromCamera.
     */
    private File fileFromCamera;

    public CapturePhotos(Context context)
    {
        // The context must be an Activity or this cast throws ClassCastException.
        this.activity = (Activity) context;
        this.context = context;
        this.customDialog = new CustomDialog(context);
        this.fileManager = new FileManager(context);
        this.functions = new Functions(context);
        this.mediaStoreManager = new MediaStoreManager(context);
        this.purchaseManager = new PurchaseManager(context);
    }

    /**
     * With a fragment, every permission and picker result comes back through the launchers
     * registered here. Registering is only allowed early in the fragment's lifecycle, so this
     * constructor must run before the fragment is started.
     */
    public CapturePhotos(Context context, Fragment fragment)
    {
        this.activity = (Activity) context;
        this.context = context;
        this.customDialog = new CustomDialog(context);
        this.fileManager = new FileManager(context);
        this.functions = new Functions(context);
        this.fragment = fragment;
        this.mediaStoreManager = new MediaStoreManager(context);
        this.purchaseManager = new PurchaseManager(context);
        setRequestPermissions();
    }

    private void clear(List<ImageView> views)
    {
        for (ImageView img : views)
        {
            // Resource 0 clears the drawable, so a stale thumbnail never stays behind a removed
            // photo.
            img.setImageResource(0);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    /**
     * Pre-Q save path, used by saveTempPhotos. The temp file is deleted only after a successful
     * copy, and the result then depends on the MediaStore insert alone; if the copy fails the temp
     * file is kept and false is returned.
     */
    private boolean copyToPicturesFolder(File tempJPG, File pictureFile)
    {
        if (mediaStoreManager.copyFile(tempJPG, pictureFile))
        {
            tempJPG.delete();
            return mediaStoreManager.insert(pictureFile);
        }
        else
        {
            String message = context.getString(R.string.message_drive_09) + "\n" + tempJPG.getAbsolutePath();
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            Log.e(TAG, "Can't copy file: " + tempJPG.getAbsolutePath());
        }
        return false;
    }

    /**
     * Builds a name of eight date digits, an underscore, six time digits and ".jpg", 19 characters
     * in all. Two calls in the same second give the same name.
     */
    @SuppressLint("SimpleDateFormat")
    private String createTimeStamp()
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String timeStamp = format.format(new Date()) + ".jpg";
        return timeStamp;
    }

    /**
     * Removes the photo at the given index, deleting its temp file if there is one; a photo
     * already moved to the pictures folder keeps its file there. Later entries shift down, so
     * deleting index 0 of three turns the old 1 and 2 into 0 and 1.
     */
    private void deleteTempImage(int clickedImageOrder)
    {
        ModelPhoto photo = photos.get(clickedImageOrder);
        if(photo.getName() != null)
        {
            File tempFile = getTempJPG(photo.getName());
            if(tempFile.exists())
                tempFile.delete();
        }
        photos.remove(clickedImageOrder);
    }

    private File getTempJPG(String name)
    {
        return new File(fileManager.getFolderTemporary(), name);
    }

    @SuppressLint("InlinedApi")
    private boolean hasCamera()
    {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    private boolean hasPermission(String permission)
    {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Gallery photos are decoded from their content Uri. Camera photos are looked up by name,
     * first in the temporary folder (not yet saved) and then in the pictures folder (already
     * saved). Any miss or failed decode shows the image_not_found drawable.
     */
    private void load(ModelPhoto photo, ImageView view)
    {
        Bitmap bitmap = null;

        if(photo.isFromGallery())
        {
            if(photo.getUri() != null)
            {
                Log.i(TAG, "uri: " + photo.getUri());
                bitmap = mediaStoreManager.getBitmap(photo.getUri());
            }
        }
        else
        {
            if(photo.getName() != null)
            {
                File tempFile = getTempJPG(photo.getName());
                File pictureFile = new File(fileManager.getFolderPictures(), photo.getName());
                if (tempFile.exists())
                {
                    Uri uri = Uri.fromFile(tempFile);
                    bitmap = mediaStoreManager.getBitmap(uri);
                    Log.i(TAG, "path: " + tempFile.getPath());
                }
                else if(pictureFile.exists())
                {
                    Uri uri = Uri.fromFile(pictureFile);
                    bitmap = mediaStoreManager.getBitmap(uri);
                    Log.i(TAG, "path: " + pictureFile.getPath());
                }
                else
                {
                    Log.i(TAG, "Not found: " + tempFile.getPath());
                    Log.i(TAG, "Not found: " + pictureFile.getPath());
                }
            }
        }

        if (bitmap == null)
            view.setImageResource(R.drawable.image_not_found);
        else
            view.setImageBitmap(bitmap);
    }

    /**
     * With a fragment only CAMERA is requested through the launcher, whose callback dispatches the
     * camera or shows the permission dialog; without one both permissions are asked of the
     * activity under REQUEST_PERMISSION_CAMERA.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void requestCameraPermissions()
    {
        if (activity != null)
        {
            String[] array = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if(fragment != null)
                requestPermissionCamera.launch(Manifest.permission.CAMERA);
            else
                activity.requestPermissions(array, REQUEST_PERMISSION_CAMERA);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void requestGalleryPermissions()
    {
        if (activity != null)
        {
            String[] array = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if(fragment != null)
                requestPermissionGallery.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
            else
                activity.requestPermissions(array, REQUEST_PERMISSION_GALLERY);
        }
    }

    /**
     * Q+ save path: inserts the temp file through MediaStore at the pictures folder path and
     * deletes the temp file only when the insert succeeds. A missing temp file and a failed insert
     * show different messages.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private boolean saveOnPicturesFolder(File tmpFile, String filename)
    {
        Log.i(TAG, "saveOnPicturesFolder()");
        if(tmpFile.exists())
        {
            String folderPictures = fileManager.getPathFolderPictures()+"/";
            Log.i(TAG, "try to insert: " + folderPictures + filename);
            if(mediaStoreManager.insert(tmpFile, folderPictures, filename))
            {
                tmpFile.delete();
                return true;
            }
            showToast(context.getString(R.string.message_attention_21)
                    + "\n" + folderPictures + filename);
        }
        else
            showToast(context.getString(R.string.message_attention_13)
                + "\n" + tmpFile.getAbsolutePath());
        return false;
    }

    /**
     * Called only from the fragment constructor; a null fragment here would throw. A denied
     * permission opens the permission dialog rather than silently doing nothing.
     */
    private void setRequestPermissions()
    {
        requestPermissionCamera = fragment.registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted ->
        {
            if(isGranted)
                dispatchIntentCamera();
            else
                customDialog.showDialogPermission(REQUEST_CAMERA);
        });

        requestPermissionGallery = fragment.registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted ->
        {
            if(isGranted)
                dispatchIntentGallery();
            else
                customDialog.showDialogPermission(REQUEST_GALLERY);
        });

        requestPhotoFromCamera = fragment.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result ->
        {
            // Any result other than RESULT_OK, including a user cancel, is reported in a toast.
            if(result.getResultCode() == Activity.RESULT_OK)
                attendImageFromCamera();
            else
                showToast("result.getResultCode(): " + result.getResultCode());
        });

        requestPhotoFromGallery = fragment.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result ->
        {
            if(result.getResultCode() == Activity.RESULT_OK)
            {
                // A cancelled or empty gallery pick is ignored without a message.
                if(result.getData() != null)
                    attendImageFromGallery(result.getData());
            }
        });
    }

    /**
     * Shown in place of the camera or gallery when there is no license. The user can open the
     * purchase screen or watch a rewarded ad; an earned reward resumes at the permission check for
     * the same source given by requestCode.
     */
    private void showDialogLicenseRequired(int requestCode)
    {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_license_require, false);
        customDialog.setTextDialog(R.id.textMessage1);
        customDialog.setTextDialog(R.id.textMessage2);
        TextView textBenefits = customDialog.setTextAccent(R.id.textBenefits);
        TextView textWatchVideo = customDialog.setTextDialog(R.id.textWatchVideo);
        textWatchVideo.setText(R.string.message_progress_07);
        // Starts disabled; it is handed to RewardedManager together with the accent colour of the
        // benefits text.
        textWatchVideo.setEnabled(false);

        RewardedManager rewardedManager = new RewardedManager(context, rewardEarned ->
        {
            if(rewardEarned)
            {
                if(requestCode == REQUEST_CAMERA)
                    verifyCameraPermissions();
                if(requestCode == REQUEST_GALLERY)
                    verifyGalleryPermissions();
            }
            else
                customDialog.showDialog(R.string.rewarded_not_seen_2, "", R.layout.dialog_information);
        });
        rewardedManager.requestRewardedAd(R.string.id_rewarded_take_photo, textWatchVideo, textBenefits.getCurrentTextColor());

        textBenefits.setOnClickListener( view ->
        {
            dialog.dismiss();
            activity.startActivity(new Intent(context, ActivityLicensePurchase.class));
            activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
        });

        textWatchVideo.setOnClickListener( view ->
        {
            dialog.dismiss();
            rewardedManager.showRewardedAd();
        });

        customDialog.setButtonDialog(R.id.buttonClose).setOnClickListener( view -> dialog.dismiss());
    }

    private void showToast(String message)
    {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        Log.e(TAG, "error: " + message);
    }

    /**
     * Below Android M permissions are granted at install time, so the camera opens directly.
     */
    private void verifyCameraPermissions()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (hasPermission(Manifest.permission.CAMERA)
                    && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                dispatchIntentCamera();
            else
                requestCameraPermissions();
        }
        else
            dispatchIntentCamera();
        
    }

    /**
     * From Android 13 the picker opens with no check. From Android 11 to 12 only
     * READ_EXTERNAL_STORAGE is needed. From M to 10 both read and write are needed, and below M
     * nothing is checked.
     */
    private void verifyGalleryPermissions()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                dispatchIntentGallery();
            else if (hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    || hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)))
                dispatchIntentGallery();
            else
                requestGalleryPermissions();
        }
        else
            dispatchIntentGallery();
    }

    /**
     * Called after RESULT_OK, either from the camera launcher or by the activity for
     * REQUEST_CAMERA. dispatchIntentCamera must have set fileFromCamera first; if it is null,
     * Uri.fromFile throws and the error is shown as a toast.
     */
    public void attendImageFromCamera()
    {
        Log.i(TAG, "attendImageFromCamera()");
        try
        {
            Uri uri = Uri.fromFile(fileFromCamera);
            photos.add(new ModelPhoto(fileFromCamera.getName(), uri));
            fileFromCamera = null;
            loadPhotos();
        }
        catch(RuntimeException e)
        {
            showToast("attendImageFromCamera() " + e.getMessage());
        }
    }

    /**
     * The picked image is copied into the temporary folder under a new timestamp name; the photo
     * keeps that name for saving and the original Uri for display. The thumbnails are redrawn even
     * when nothing was added.
     */
    public void attendImageFromGallery(Intent data)
    {
        Log.i(TAG, "attendImageFromGallery()");
        Uri uri = data.getData();
        if (uri != null)
        {
            try
            {
                // Resolves the content Uri to a file path. If no readable file sits at that path,
                // the "not found" message is shown and nothing is added.
                String oldPath = mediaStoreManager.getPath(uri);
                String timeStamp = createTimeStamp();
                File tempFile = getTempJPG(timeStamp);
                File oldFile = new File(oldPath);
                
                if (oldFile.exists())
                {
                    Log.i(TAG, "file found: " + oldFile.getName());
                    if (mediaStoreManager.copyFile(oldFile, tempFile))
                    {
                        Log.i(TAG, "file copied successfully: " + tempFile.getName());
                        photos.add(new ModelPhoto(timeStamp, uri));
                    }
                    else
                        showToast(context.getString(R.string.message_attention_21)
                            + "\n" + tempFile);
                }
                else
                    showToast(context.getString(R.string.message_attention_13)
                        + "\n" + oldFile.getName());
            }
            catch (RuntimeException e)
            {
                showToast("attendImageFromGallery() " + e.getMessage());
            }
        }
        loadPhotos();
    }

    /**
     * Needs setPhotoViews to have run, as it touches the layout and image views.
     */
    public void clearPhotos()
    {
        photos.clear();
        layoutPhotos.setVisibility(View.GONE);
        List<ImageView> imageViews = Arrays.asList(imageView01, imageView02, imageView03);
        clear(imageViews);
    }

    public void dispatchIntentCamera()
    {
        Log.i(TAG, "dispatchIntentCamera()");

        if (activity == null)
        {
            showToast("activity is null");
            return;
        }

        // A default builder yields an empty policy, so this replaces any process-wide VM policy
        // with one that detects nothing.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        Intent intentTakePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (intentTakePhoto.resolveActivity(context.getPackageManager()) != null)
        {
            // The file name is fixed now so the camera app writes straight into it through the
            // FileProvider Uri. The authority string must match the provider declared for the app.
            fileFromCamera = new File(fileManager.getFolderTemporary(), createTimeStamp());
            Uri uri = FileProvider.getUriForFile(context, "mic.app.gastosdiarios.provider", fileFromCamera);
            Log.i(TAG, "Uri: " + uri);
            intentTakePhoto.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            
            if(fragment != null)
                requestPhotoFromCamera.launch(intentTakePhoto);
            else
                activity.startActivityForResult(intentTakePhoto, REQUEST_CAMERA);
        }
        else
            showToast("intentTakePhoto.resolveActivity(context.getPackageManager()) == null");
    }

    public void dispatchIntentGallery()
    {
        Log.i(TAG, "dispatchIntentGallery()");

        if (activity != null)
        {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());

            Intent intentGallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            String chooserTitle = context.getString(R.string.choose_option);
            if(fragment != null)
                requestPhotoFromGallery.launch(intentGallery);
            else
                activity.startActivityForResult(Intent.createChooser(intentGallery, chooserTitle), REQUEST_GALLERY);
        }
    }

    /**
     * Collects names in list order; entries without a name add null.
     */
    public String getPhotoNames()
    {
        Log.i(TAG, "getPhotoNames()");

        List<String> photoNames = new ArrayList<>();
        for(ModelPhoto photo : photos)
            photoNames.add(photo.getName());
        return functions.listToString(photoNames);
    }

    /**
     * Each view is hidden first and shown only if a photo exists at its index. With two photos,
     * views 0 and 1 are loaded and shown and view 2 stays gone. The surrounding layout is hidden
     * when the list is empty.
     */
    public void loadPhotos()
    {
        Log.i(TAG, "loadPhotos()");

        List<ImageView> imageViews = Arrays.asList(imageView01, imageView02, imageView03);

        clear(imageViews);

        for (int i = 0; i < imageViews.size(); i++)
        {
            imageViews.get(i).setVisibility(View.GONE);
            if (photos.size() >= i + 1)
            {
                load(photos.get(i), imageViews.get(i));
                imageViews.get(i).setVisibility(View.VISIBLE);
            }
        }

        if (photos.isEmpty())
            layoutPhotos.setVisibility(View.GONE);
        else
            layoutPhotos.setVisibility(View.VISIBLE);
    }

    /**
     * Photos already present in the pictures folder are skipped, so calling this again does not
     * copy them twice. Failures are only logged, and the photo stays in the list with its temp
     * file kept.
     */
    public void saveTempPhotos()
    {
        Log.i(TAG, "saveTempPhotos()");
        for (ModelPhoto photo : photos)
        {
            String name = photo.getName();
            File pictureFile = new File(fileManager.getFolderPictures(), name);
            // Gallery photos are also saved from their temp copy, since attendImageFromGallery
            // gives them a timestamp name in the temporary folder.
            if (!pictureFile.exists())
            {
                File tempFile = getTempJPG(name);

                boolean saved;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    saved = saveOnPicturesFolder(tempFile, name);
                else
                    saved = copyToPicturesFolder(tempFile, pictureFile);
                
                if(saved)
                    Log.i(TAG, "file saved successfully: " + name + "!");
                else
                    Log.i(TAG, "file could not be saved: " + name + "!");
            }
            else
                Log.i(TAG, "file: " + name + " already exist in app folder, is not necessary to copy!");
        }
    }

    /**
     * The view must contain imageView01 to imageView03 and layoutPhotos; each thumbnail opens the
     * dialog for its fixed index.
     */
    public void setPhotoViews(View view)
    {
        imageView01 = view.findViewById(R.id.imageView01);
        imageView02 = view.findViewById(R.id.imageView02);
        imageView03 = view.findViewById(R.id.imageView03);
        layoutPhotos = view.findViewById(R.id.layoutPhotos);
        
        imageView01.setOnClickListener(v -> showDialogPhoto(0));
        imageView02.setOnClickListener(v -> showDialogPhoto(1));
        imageView03.setOnClickListener(v -> showDialogPhoto(2));
    }

    /**
     * Keeps the caller's list itself, not a copy, so adds and deletes here change that list too.
     */
    public void setPhotos(List<ModelPhoto> photos)
    {
        this.photos = photos;
    }

    public void showDialogPhoto(int position)
    {
        // Indexes outside the list, such as tapping a hidden view, do nothing.
        if(position >= 0 && position < photos.size())
        {
            String filename = photos.get(position).getName();
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_view_photo, true);
            TextView textFileName = customDialog.setTextDialog(R.id.textFileName);
            textFileName.setText(filename);

            Window window = Objects.requireNonNull(dialog.getWindow());
            View rootView = window.getDecorView().findViewById(android.R.id.content);

            Theme theme = new Theme(context, rootView);
            ImageButton imageButtonRotate = dialog.findViewById(R.id.imageRotate);
            theme.changeDrawableColor(imageButtonRotate, theme.getTextColor());

            final List<Integer> angles = new ArrayList<>(Arrays.asList(0, 90, 180, -90));
            final PhotoView photoView = dialog.findViewById(R.id.photoView);

            Button imageButtonDelete = customDialog.setButtonDialog(R.id.buttonDelete);
            Button imageButtonClose = customDialog.setButtonDialog(R.id.buttonClose);

            // Each click steps the index 0→1→2→3 and then back to 0, giving 0, 90, 180 and -90
            // degrees; from index 3 the next click returns to 0 degrees.
            rotate = 0;
            imageButtonRotate.setOnClickListener( v ->
            {
                if (rotate >= 3)
                    rotate = 0;
                else
                    rotate++;
                Log.i(TAG, "rotate: " + rotate);
                photoView.setRotationTo(angles.get(rotate));
            });

            // The bitmap is loaded when the PhotoView is first about to draw. The listener removes
            // itself so the load happens once, and returning false cancels that one draw pass.
            photoView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
            {
                @Override
                public boolean onPreDraw()
                {
                    ViewTreeObserver viewTreeObserver = photoView.getViewTreeObserver();
                    if (viewTreeObserver.isAlive())
                        viewTreeObserver.removeOnPreDrawListener(this);
                    load(photos.get(position), photoView);
                    return false;
                }
            });

            imageButtonDelete.setOnClickListener( v ->
            {
                // Removes by position, then redraws the thumbnails so the remaining photos move
                // into the freed views.
                deleteTempImage(position);
                loadPhotos();
                dialog.dismiss();
            });

            imageButtonClose.setOnClickListener( v -> dialog.dismiss());
        }
    }

    /**
     * Checks run in this order: camera present, license, three-photo limit, then permissions,
     * which open the camera once granted.
     */
    public void takePhotoFromCamera()
    {
        Log.i(TAG, "takePhotoFromCamera()");

        if (!hasCamera())
        {
            customDialog.showDialog(R.string.message_information_15, "", R.layout.dialog_information);
            return;
        }

        if(!purchaseManager.isLicensed())
        {
            showDialogLicenseRequired(REQUEST_CAMERA);
            return;
        }
        
        if (photos.size() >= 3)
        {
            customDialog.showDialog(R.string.message_information_16, "", R.layout.dialog_information);
            return;
        }

        verifyCameraPermissions();
    }

    /**
     * Same as the camera path minus the hardware check; the limit of three matches the three
     * thumbnail views.
     */
    public void takePhotoFromGallery()
    {
        Log.i(TAG, "takePhotoFromGallery()");
        
        if(!purchaseManager.isLicensed())
        {
            showDialogLicenseRequired(REQUEST_GALLERY);
            return;
        }
        
        if (photos.size() >= 3)
        {
            customDialog.showDialog(R.string.message_information_16, "", R.layout.dialog_information);
            return;
        }
        verifyGalleryPermissions();
    }
}
