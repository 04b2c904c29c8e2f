/*
 * Builds the detail bottom sheet for the place held in AppState.poi, and every handler here reads
 * that same shared object for its id, title or location. buildBottomSheet adds, in order, the
 * heading, a validation chooser or button, creator and editor rows, edit, delete and report
 * buttons, and for non-personal places an image viewer that loadImages fills asynchronously.
 * Verify and reject go through LocalDataCleaner and close the sheet, and they are wrapped in a
 * LoginFlow when the user is logged out. The image fields are shared between the builders and the
 * Retrofit callback, so they must be assigned before loadImages runs. onActivityResult turns a
 * picked or captured photo into a deletable thumbnail.
 */
package app.bottomsheet;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.carto.ui.MapView;

import config.Settings;

import db.LocalDataCleaner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import api.ApiClient;

import app.lanverel.PoiResponse;

import places.Place;

import services.LoginFlow;

import helpers.AccountUtils;
import helpers.AppUtils;
import helpers.ConnectionHelper;
import components.DialogBuilder;

import host.BottomSheetHost;

import icons.IconUtil;

import utils.ImageLoader;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.zenvevex.neshan.activities.GalleryActivity;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutButtonItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutChooserItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutPlayerItem;
import org.zenvevex.neshan.model.BottomSheetLayout.BottomSheetLayoutSimpleButtonItem;
import org.zenvevex.neshan.yazd.R;

import account.SettingsManager;

import sheetbase.BaseCapacitySheet;

import utils.BitmapUtils;
import utils.FontUtils;
import utils.ViewUtils;

public class PoiDetailFragment extends BaseCapacitySheet {

    public View viewerLayout;
    /**
     * Besides the count label, its tag holds the image id list that openGallery reads; it stays
     * unset until a response with images arrives.
     */
    public TextView imageCountView;
    public ImageView imageView;
    public View imageViewerSeparator;
    /**
     * Read by onActivityResult for request code 6001, where the result intent itself is not
     * consulted.
     */
    public Uri cameraImageUri = null;
    /**
     * Thumbnails are added here only when it is non-null.
     */
    public LinearLayout imageContainer;
    public PoiResponse poiImages;


    /**
     * Records validate(id, true) for the current place and closes the sheet, with no login check
     * of its own.
     */
    private void markPoiVerified() {
        new LocalDataCleaner(getContext()).validate(AppState.poi.getId(), true);
        closeSheet();
    }

    /**
     * When not logged in, the login flow runs markPoiVerified on completion, which does not check
     * login again.
     */
    private void markPoiVerifiedAfterLogin() {
        // Logged-in users skip the dialog, and both branches end in the same validate(id, true)
        // followed by closeSheet.
        if (AccountUtils.isLoggedIn(getContext())) {
            new LocalDataCleaner(getContext()).validate(AppState.poi.getId(), true);
            closeSheet();
        } else {
            new LoginFlow(getActivity(), new Runnable() {
                @Override
                public void run() {
                    markPoiVerified();
                }
            }).show();
        }
    }

    private void validatePoi() {
        // The cast requires the hosting activity to implement BottomSheetHost, or a
        // ClassCastException is thrown before the refresh.
        ConnectionHelper.requestValidation((BottomSheetHost) getActivity(), AppState.poi.getId());
        // Reloads the same id so the sheet can reflect the changed state.
        refreshPoi(AppState.poi.getId());
    }

    private void openRegisteredByUser() {
        // Wired in buildBottomSheet only when the creator id is nonzero.
        AccountUtils.openProfile(getActivity(), AppState.poi.getCreatorId());
    }

    private void openEditedByUser() {
        // Wired in buildBottomSheet only when the editor id is nonzero.
        AccountUtils.openProfile(getActivity(), AppState.poi.getEditorId());
    }

    /**
     * Same flow as markPoiVerified, but validate is passed false.
     */
    private void removePoi() {
        new LocalDataCleaner(getContext()).validate(AppState.poi.getId(), false);
        closeSheet();
    }

    private void removePoiAfterLogin() {
        // Mirrors markPoiVerifiedAfterLogin, but every path passes false to validate.
        if (AccountUtils.isLoggedIn(getContext())) {
            new LocalDataCleaner(getContext()).validate(AppState.poi.getId(), false);
            closeSheet();
        } else {
            new LoginFlow(getActivity(), new Runnable() {
                @Override
                public void run() {
                    removePoi();
                }
            }).show();
        }
    }

    private void animateReviewHandler() {
        // The reviewHandler view is optional in namedViews, so a missing one makes this a no-op;
        // the call passes 75 and 32dp converted to pixels.
        if (namedViews.get("reviewHandler") != null) {
            ViewUtils.animateView(namedViews.get("reviewHandler"), 75, ViewUtils.dpToPx(getActivity(), 32));
        }
    }

    private void closeAndAnimateReviewHandler() {
        closeSheet();

        // The no-argument Handler binds to the calling thread's Looper, so this must be called on
        // the UI thread; the animation runs 600 ms after closeSheet.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateReviewHandler();
            }
        }, 600);
    }

    private void showDeleteImageDialog(final View view) {
        new DialogBuilder(getActivity(), null, "آیا می\u200cخواهید این تصویر را حذف کنید؟", null, null,
                new DialogBuilder.DialogButton("حذف", R.color.red,
                new DialogBuilder.DialogAction() {
                    @Override
                    public void run() {
                        // Confirm removes the tapped thumbnail from its parent, which must be a
                        // ViewGroup, as imageContainer is; cancel only dismisses the dialog.
                        getDialog().dismiss();
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                }), new DialogBuilder.DialogButton("لغو", R.color.theme_color, new DialogBuilder.DialogAction() {
            @Override
            public void run() {
                getDialog().dismiss();
            }
        }), null);
    }

    private void openGallery(View v) {
        // Returns until loadImages has stored a list in the tag, so taps before a response, or
        // after an empty one, do nothing.
        if (!(imageCountView.getTag() instanceof List)) {
            return;
        }

        // Keeps a second gallery from stacking on top of an open one.
        if (GalleryActivity.isOpen) {
            return;
        }

        // The cast assumes the stored list is an ArrayList of Integer; it is passed on under the
        // "lists" extra.
        ArrayList<Integer> list = (ArrayList<Integer>) imageCountView.getTag();
        Bundle bundle = new Bundle();
        bundle.putIntegerArrayList("lists", list);
        Intent intent = new Intent(getActivity(), GalleryActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public static void openItemAction(final BottomSheetLayoutPlayerItem item, final View rowView) {
        if (item.action != null) {
            // The action is posted to run on a later turn of the message loop instead of inline,
            // and a null action makes the tap do nothing.
            new Handler().post(item.action);
        }
    }

    private void openEditPoi() {
        // Every editor call forwards the current map zoom, rotation and focus point along with the
        // place location and id, and passes -1 in the same slot.
        MapView mapView = getMapView();
        SettingsManager sett = SettingsManager.getInstance(getContext());
        // Personal places and the creator's own places open mode 8; others open mode 2 or 3 by
        // user level, and levels below 2 open nothing.
        if (AppState.poi.getType() == Place.PERSONAL || AppState.poi.getCreatorId() == sett.getUserId()) {
            // Example: a public place whose creator id equals the current user id gets mode 8 even
            // at user level 1, because the owner test runs before the level checks.
            ConnectionHelper.openEditor(
                    getContext(), 8,
                    AppState.poi.getLocation().getX(), AppState.poi.getLocation().getY(),
                    AppState.poi.getId(), -1, mapView.getZoom(), mapView.getMapRotation(),
                    mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
        } else {
            if (sett.getUserLevel() == 2) {
                ConnectionHelper.openEditor(
                        getContext(), 2, AppState.poi.getLocation().getX(), AppState.poi.getLocation().getY(),
                        AppState.poi.getId(), -1, mapView.getZoom(), mapView.getMapRotation(),
                        mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
            } else if (sett.getUserLevel() >= 3) {
                ConnectionHelper.openEditor(
                        getContext(), 3, AppState.poi.getLocation().getX(), AppState.poi.getLocation().getY(),
                        AppState.poi.getId(), -1, mapView.getZoom(), mapView.getMapRotation(),
                        mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
            }
        }
    }

    private void deletePersonalPoi() {
        deletePersonalPlace();
    }

    private void reportProblem() {
        // The report text joins title and subtitle with " - ", and a null part appears as the text
        // "null".
        ConnectionHelper.openReport(getActivity(), AppState.poi.getId(),
                AppState.poi.getTitle() + " - " + AppState.poi.getSubtitle());
    }

    public final void loadImages() {
        // Fetches the image ids by remote id, with the constant 10012 and the session token,
        // through Retrofit's asynchronous enqueue; a failure is only logged, so the viewer keeps
        // the GONE state createImageViewer gave it.
        ApiClient
                .getService()
                .getPoiImages(AppState.poi.getRemoteId(), 10012, AppUtils.getToken(getContext()))
                .enqueue(new Callback<PoiResponse>() {
                    @Override
                    public void onFailure(Call<PoiResponse> call, Throwable t) {
                        t.printStackTrace();
                    }

                    @Override
                    public void onResponse(
                            Call<PoiResponse> call, Response<PoiResponse> response
                    ) {
                        // Returns before touching any view when getActivity() is null or
                        // isAdded() is false.
                        if (getActivity() == null || !isAdded()) {
                            return;
                        }

                        // A null body leaves every view as it was, while a null or empty image
                        // list hides both the viewer and its separator.
                        if (response != null && response.body() != null) {
                            poiImages = response.body();
                            if (poiImages.images != null && poiImages.images.size() > 0) {
                                viewerLayout.setVisibility(View.VISIBLE);
                                imageViewerSeparator.setVisibility(View.VISIBLE);
                                // The count label shows only for two or more images: three ids
                                // give the label with the digit 3, formatted under Locale.US so
                                // Latin digits are used. A single image hides it.
                                if (poiImages.images.size() > 1) {
                                    imageCountView.setVisibility(View.VISIBLE);
                                    imageCountView.setText(String.format(Locale.US,
                                                                         "%d عکس",
                                                                         poiImages.images.size()
                                    ));
                                } else {
                                    imageCountView.setVisibility(View.GONE);
                                }
                                // The tag is set even for one image, so tapping the viewer opens
                                // the gallery either way.
                                imageCountView.setTag(poiImages.images);

                                // Only the first image id is loaded into the preview, from
                                // SERVER_URL followed by app/Image/<id>/getImage.
                                String url = Settings.SERVER_URL + "app/Image/" + poiImages.images.get(
                                0) + "/getImage";
                                ImageLoader.with(getActivity()).load(url).into(imageView);
                                ColorMatrix matrix = new ColorMatrix();
                                // Saturation 0 turns the preview grayscale.
                                matrix.setSaturation(0);

                                imageView.setColorFilter(new ColorMatrixColorFilter(matrix));
                            } else {
                                viewerLayout.setVisibility(View.GONE);
                                imageViewerSeparator.setVisibility(View.GONE);
                                imageCountView.setText("");
                            }
                        }
                    }
                });
    }

    public final View createImageViewer() {
        // Inflated without a parent and registered through addContentView. It assigns imageView
        // and imageCountView, which the loadImages callback dereferences, and starts GONE until
        // images arrive.
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.bsl_image_viewer, null);

        imageView = layout.findViewById(R.id.ivImage);
        imageCountView = layout.findViewById(R.id.tvImageCount);
        imageCountView.setTypeface(FontUtils.getInstance(getContext()).getBoldTypeface());
        layout.setOnClickListener(this::openGallery);
        layout.setVisibility(View.GONE);
        addContentView(layout);

        return layout;
    }

    public final View createPlayerRow(
            final BottomSheetLayoutPlayerItem item
    ) {
        // Builds a right-aligned row 32dp high: the theme-coloured name padded 12dp on the right,
        // then the label padded 48dp, with the item's drawable on its right.
        int pad12dp = ViewUtils.dpToPx(getContext(), 12);
        int pad48dp = ViewUtils.dpToPx(getContext(), 48);

        LinearLayout rowView = new LinearLayout(getContext());
        rowView.setOrientation(LinearLayout.HORIZONTAL);
        rowView.setGravity(Gravity.RIGHT);

        // Resolve the theme's selectableItemBackground drawable id
        int[] attrs = new int[]{R.attr.selectableItemBackground};
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs);
        // Falls back to 0 when the attribute is missing, and setBackgroundResource(0) then removes
        // the background; the TypedArray must be recycled after reading and not used again.
        int backgroundResource = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        rowView.setBackgroundResource(backgroundResource);

        TextView nameText = new TextView(getContext());
        nameText.setText(item.name);
        nameText.setTypeface(FontUtils.getInstance(getContext()).getBoldTypeface());
        nameText.setPadding(0, 0, pad12dp, 0);
        nameText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        nameText.setTextColor(getResources().getColor(R.color.theme_color));
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        rowView.addView(nameText, new LayoutParams(LayoutParams.WRAP_CONTENT,
                                                   LayoutParams.MATCH_PARENT
        ));

        TextView textView = new TextView(getContext());
        textView.setText(item.label);
        textView.setTypeface(FontUtils.getInstance(getContext()).getBoldTypeface());
        textView.setPadding(0, 0, pad48dp, 0);
        textView.setCompoundDrawablePadding(pad12dp);
        textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        textView.setTextColor(getResources().getColor(R.color.text));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setCompoundDrawablesWithIntrinsicBounds(null,
                                                         null,
                                                         getResources().getDrawable(item.rightDrawableResId),
                                                         null
        );
        // Index 2 is the right compound drawable. mutate gives it its own state, so the SRC_ATOP
        // tint does not spread to other users of the same drawable resource.
        textView.getCompoundDrawables()[2]
                .mutate()
                .setColorFilter(
                        getResources().getColor(R.color.theme_color),
                        PorterDuff.Mode.SRC_ATOP
                );
        rowView.addView(textView,
                        new LayoutParams(LayoutParams.WRAP_CONTENT,
                                         LayoutParams.MATCH_PARENT
                        )
        );

        rowView.setOnClickListener(v -> openItemAction(item, v));

        // Add It to Main Layout
        addContentView(rowView,
           new LayoutParams(
                   LayoutParams.MATCH_PARENT,
                   ViewUtils.dpToPx(getContext(), 32)
           )
        );

        // Passes the same 32 used for the row's layout height in dp.
        addHeight(32);

        return rowView;
    }

    public void addImageThumbnail(Bitmap bitmap, String base64) {
        // Returns without adding anything when the container is not set or getContext() is null.
        if (imageContainer == null || getContext() == null) {
            return;
        }

        // Each thumbnail is an 84dp square with an 8dp left margin, appended after any existing
        // ones.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewUtils.dpToPx(getContext(), 84), ViewUtils.dpToPx(getContext(), 84));
        layoutParams.setMargins(ViewUtils.dpToPx(getContext(), 8), 0, 0, 0);

        ImageButton image = new ImageButton(getContext());
        image.setLayoutParams(layoutParams);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        image.setImageBitmap(bitmap);
        image.setBackgroundResource(R.drawable.box_routing_location_detail);
        // The tag carries the base64 string produced in onActivityResult.
        image.setTag(base64);
        // Tapping a thumbnail asks whether to delete it.
        image.setOnClickListener(this::showDeleteImageDialog);

        imageContainer.addView(image);
    }

    @Override
    public boolean buildBottomSheet() {
        // A failed base build returns false before AppState.poi is touched.
        if (!super.buildBottomSheet()) {
            return false;
        }

        // updatePoiOnBuild comes from the base sheet, and the cast requires the host activity to
        // be MainActivity2.
        if (updatePoiOnBuild) {
            AppState.poi.update(
                    getActivity(),
                    ((MainActivity2) getActivity()).getSheetController().getCurrentState()
            );
        }

        // heading
        setSheetTitle(AppState.poi.getTitle(), R.color.theme_color, R.color.white);
        setSheetSubtitle(AppState.poi.getSubtitle(), R.color.deep_gray, R.color.white);

        // Personal places use the icon and colour kept in AppState. Other places use their named
        // icon at 0.5 when unverified and 1 otherwise.
        if (AppState.poi.getType() == Place.PERSONAL) {
            setSheetIcon(IconUtil.getIcon(getContext(), AppState.icon), AppState.iconColor, 1f);
        } else {
            setSheetIcon(IconUtil.getIcon(getActivity(), AppState.poi.getIconName()),
               null,
               AppState.poi.isUnverified() ? 0.5f : 1f
            );
        }

        boolean isValidatable = AppState.poi.canValidate(getContext());
        boolean userHasPermission = AppState.poi.hasValidatePermission(getContext());

        // validation button
        if (AppState.poi.isUnverified() && isValidatable && !userHasPermission && AppState.poi.getType() != Place.PERSONAL) {
            setHeaderWarning(getString(R.string.point_need_validate), R.color.warning, R.color.shine_yellow);

            // The middle choice only closes the sheet and animates the review handler, recording
            // nothing.
            addChooser("صحت مکان مورد تایید است؟",
               "صحت این مکان نیازمند ارزیابی است",
               // reject
               new BottomSheetLayoutChooserItem(
                       "رد مکان",
                       R.color.validatation_red,
                       this::removePoiAfterLogin
               ),
               // not validated yet
               new BottomSheetLayoutChooserItem(
                       "نمی دانم",
                       R.color.deep_gray,
                       this::closeAndAnimateReviewHandler
               ),
               // validate
               new BottomSheetLayoutChooserItem(
                       "تایید",
                       R.color.validatation_green,
                       this::markPoiVerifiedAfterLogin
               )
            );
        }

        // change to needs to be validated
        if (userHasPermission && isValidatable && AppState.poi.getType() != Place.PERSONAL) {
            addButton(new BottomSheetLayoutButtonItem("صحت این مکان نیازمند ارزیابی است",
                                               0,
                                               0,
                                               0,
                                               R.color.warning,
                                               R.color.white,
                                               Gravity.CENTER,
                                               this::validatePoi
            ), true);
        }

        addSeparator(true);

        // Personal places get no creator or editor rows. The separator is added only if at least
        // one of the two ids is nonzero, which means at least one row was added.
        if (AppState.poi.getType() != Place.PERSONAL) {

            // show registerer name
            if (AppState.poi.getCreatorId() != 0) {
                createPlayerRow(new BottomSheetLayoutPlayerItem(
                        "ثبت شده توسط:",
                        AppState.poi.getCreatorName(),
                        R.drawable.ic_add_location_white_18dp,
                        this::openRegisteredByUser
                ));
            }

            // show editor name
            if (AppState.poi.getEditorId() != 0) {
                createPlayerRow(new BottomSheetLayoutPlayerItem(
                        "ویرایش شده توسط:",
                        AppState.poi.getEditorName(),
                        R.drawable.ic_edit_location_white_18dp,
                        this::openEditedByUser
                ));
            }

            if (AppState.poi.getCreatorId() != 0 || AppState.poi.getEditorId() != 0) {
                addSeparator(true);
            }
        }

        // edit poi button, shown for editable or personal places
        addHeight(8);

        // Personal places show the edit button even when canEdit is false.
        if (AppState.poi.canEdit(getContext()) || AppState.poi.getType() == Place.PERSONAL) {
            addSimpleButton(new BottomSheetLayoutSimpleButtonItem("ویرایش یا تکمیل اطلاعات",
                                                     R.drawable.ic_mode_edit_white_18dp,
                                                     this::openEditPoi
            ), false);
        }

        if (AppState.poi.getType() == Place.PERSONAL) {
            addSimpleButton(new BottomSheetLayoutSimpleButtonItem("حذف مکان شخصی",
                                                     R.drawable.ic_delete_white_18dp,
                                                     this::deletePersonalPoi
            ), false);
        }

        // Reporting needs a title, a verified place, canReport, and a place that is not personal.
        if (AppState.poi.getTitle() != null && !AppState.poi.isUnverified() && AppState.poi.canReport() &&
                AppState.poi.getType() != Place.PERSONAL) {
            addSimpleButton(new BottomSheetLayoutSimpleButtonItem("گزارش اشکال برای این مکان",
                                                     R.drawable.ic_report_white_18dp,
                                                     this::reportProblem
            ), false);
        }

        // Must run before loadImages: its response callback dereferences viewerLayout, imageView,
        // imageCountView and imageViewerSeparator.
        if (AppState.poi.getType() != Place.PERSONAL) {
            viewerLayout = createImageViewer();
            imageViewerSeparator = addSeparator(false);
            loadImages();
        }

        // Runs last, after every add call, and the order of those calls is the order on screen.
        applyContent();

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is ignored, including a cancelled pick or capture.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        Uri uri = null;
        // Code 6002 reads the picked Uri from the result intent, and 6001 uses the stored
        // cameraImageUri; any other code leaves uri null and nothing is added.
        if (requestCode == 6002 && data != null) {
            uri = data.getData();
        } else if (requestCode == 6001) {
            uri = cameraImageUri;
        }

        if (uri != null) {
            Bitmap bitmap = null;
            // An IOException is logged and leaves bitmap null, so no thumbnail is created.
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                // The base64 string becomes the thumbnail's tag.
                String base64 = BitmapUtils.toBase64(getContext(), bitmap);
                addImageThumbnail(bitmap, base64);
            }
        }
    }

    private void loadMore() {

    }

    @Override
    public void setupScrollListener() {
        // Keeps the base listener setup, then binds reaching the bottom of the scroll view to
        // loadMore.
        super.setupScrollListener();

        getScrollView().setOnBottomReachedListener(this::loadMore);
    }
}
