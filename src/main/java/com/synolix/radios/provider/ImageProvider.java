package com.synolix.radios.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.synolix.radios.util.DeviceManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.picasso.transformations.BlurTransformation;
import jp.wasabeef.picasso.transformations.GrayscaleTransformation;

public class ImageProvider {

    /**
     * The base logo url.
     */
    public final static String UUID_URL = "http://images.example/logo/";

    /**
     * The base media url, used for header images.
     */
    public final static String MEDIA_URL = "http://images.example/media/";

    public static ImageProvider instance;
    public static int deviceGrade;
    public Picasso picasso;
    public Context appContext;

    /**
     * Returns the shared {@link ImageProvider} instance, creating it if needed.
     * @param context The {@link Context}
     * @return The {@link ImageProvider} instance.
     */
    public static ImageProvider getInstance(Context context) {
        if(instance == null) {
            instance = new ImageProvider(context);
            instance.picasso = new Picasso.Builder(context).build();
        }
        return instance;
    }

    /**
     * Constructor.
     * @param context The {@link Context}
     */
    public ImageProvider(Context context) {
        this.appContext = context.getApplicationContext();
        ImageProvider.deviceGrade = DeviceManager.getInstance(context).getDeviceGrade();
    }

    /**
     * Get the URL of a station header for the device grade.
     * @param uuid Station uuid.
     * @return The string with the URL.
     */
    public String getHeaderImageUrl(String uuid) {
        return MEDIA_URL + "hdr/" + deviceGrade + "/" + uuid;
    }

    /**
     * Get the URL of a station resized image according to screen resolution.
     * @param uuid The uuid of the station.
     * @return The string with the url of the image that should be used for display.
     */
    public String getImageUrl(String uuid) {
        return UUID_URL + deviceGrade + "/" + uuid + ".jpg";
    }

    /**
     * Get the URL of a station logo for the player, one grade higher when the grade is below 3.
     * @param uuid the uuid.
     */
    public String getPlayerImageUrl(String uuid) {
        int deviceGrade = ImageProvider.deviceGrade;
        if(deviceGrade < 3) {
            deviceGrade++;
        }
        return UUID_URL + deviceGrade + "/" + uuid +".jpg";
    }

    /**
     * Loads an image from the given URL into the passed image view.
     *
     * @param url An URL with the image that needs to be loaded.
     * @param imageView The {@link ImageView} which the image will be loaded.
     * @param errorResId The local drawable.
     */
    public void loadGenericImageWithUrl(String url, ImageView imageView, int errorResId) {
        this.picasso.load(url)
                .config(Bitmap.Config.RGB_565)
                .error(errorResId)
                .fit()
                .centerInside()
                .into(imageView);
    }

    /**
     * Load the header image of the station.
     * @param url The {@link String} url of the image.
     * @param imageView The {@link ImageView} which the image will be loaded.
     * @param errorResId the resource id of a local drawable to be used.
     */
    public void loadHeaderImage(String url, ImageView imageView, int errorResId) {
        this.picasso.load(url)
                .error(errorResId)
                .fit()
                .centerCrop()
                .into(imageView);
    }

    /**
     * Loads a local resource into the passed imageView resized.
     * @param resId The resource id of the resource.
     * @param imageView The {@link ImageView} which the image will be loaded.
     */
    public void loadLocalResource(int resId, ImageView imageView) {
        this.picasso.load(resId)
                .fit()
                .centerCrop()
                .into(imageView);
    }

    /**
     * Loads the player image of a station.
     *
     * @param uuid The uuid of the image.
     * @param imageView The {@link ImageView} which the image will be loaded.
     * @param errorResId The local drawable resource id to be used.
     */
    public void loadPlayerImage(String uuid, ImageView imageView, int errorResId) {
        this.picasso.load(getPlayerImageUrl(uuid))
                .fit()
                .centerInside()
                .error(errorResId)
                .into(imageView);
    }

    /**
     * Loads the player image while setting up a blur image transformer and a grey-scale.
     * @param uuid the uuid of the image.
     * @param imageView The {@link ImageView} that holds the image
     * @param errorResId The local drawable resource id to be used.
     */
    public void loadPlayerImageWithTransform(String uuid, ImageView imageView, int errorResId) {
        List<Transformation> list = new ArrayList<>();
        list.add(new BlurTransformation(appContext, 5, 15));
        list.add(new GrayscaleTransformation());

        this.picasso.load(getPlayerImageUrl(uuid))
                .transform(list)
                .fit().centerCrop()
                .error(errorResId)
                .into(imageView);
    }

    /**
     * Loads a station logo image into the passed image view resized according to screen resolution.
     *
     * @param uuid The uuid of the station which logo should be displayed.
     * @param imageView The {@link ImageView} which the image will be loaded.
     * @param placeholderResId The local drawable used as placeholder.
     * @param errorResId The local drawable.
     */
    public void loadResizedImage(String uuid, ImageView imageView, int placeholderResId, int errorResId) {
        this.picasso.load(UUID_URL + deviceGrade + "/" + uuid + ".jpg")
                .placeholder(placeholderResId)
                .error(errorResId)
                .fit()
                .centerInside()
                .into(imageView);
    }

    /**
     * Loads a station logo image into the passed image view resized according to screen resolution.
     *
     * @param uuid The uuid of the station which logo should be displayed.
     * @param imageView The {@link ImageView} which the image will be loaded.
     * @param errorResId The local drawable.
     */
    public void loadResizedImage(String uuid, ImageView imageView, int errorResId) {
        this.picasso.load(UUID_URL + deviceGrade + "/" + uuid + ".jpg")
                .error(errorResId)
                .fit()
                .centerInside()
                .into(imageView);
    }
}
