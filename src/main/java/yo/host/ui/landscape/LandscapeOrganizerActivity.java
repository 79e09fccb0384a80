/*
 * Lets the user pick a landscape for a location from three views: a grid of installed landscapes,
 * a horizontal thumbnail strip and a preview card controller. It also adds new ones from a device
 * photo or a camera shot. Intent extras decide which buttons show and which landscape starts
 * selected. Every pick from any view goes to LandscapeSelector through setSelectedId,
 * setShowPreview and selectLandscape. The selector's change event then runs onLandscapeChanged,
 * which pushes the selection back to all three views. Results from the camera, gallery and editor
 * go to their own handlers and are then forwarded to the selector and the preview controller, and
 * a hint popup highlights the gallery and camera buttons while the selector reports a pending
 * discovery.
 */
package yo.host.ui.landscape;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.builders.Actions;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import rs.lib.AppContext;
import rs.lib.AppFlags;
import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Localization;
import rs.lib.util.Assert;
import rs.lib.util.DisplayUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.model.options.EditParams;
import yo.host.model.options.GeneralOptions;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.ThumbFiles;
import yo.lib.skyeraser.ui.highlight.ViewHighlighter;
import yo.lib.skyeraser.util.FileUtils;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

/**
 * Implements View.OnClickListener so the device gallery and camera buttons share the onClick
 * switch below.
 */
public class LandscapeOrganizerActivity extends AppCompatActivity implements View.OnClickListener {
	public static final int ACTION_CLOSE = 0;
	/**
	 * Passed to landscapeSelector.applyAction when the thumbnail strip is cleared, while
	 * ACTION_CLOSE is passed when back is pressed outside selection mode.
	 */
	public static final int ACTION_SHOW_HINT = 11;
	/**
	 * Request codes for startActivityForResult, and onActivityResult switches on them to pick a
	 * handler.
	 */
	private static final int SELECT_PHOTO_REQUEST = 3;
	private static final int CAMERA_REQUEST = 2;
	private static final int EDIT_REQUEST = 15;

	/**
	 * Keys in the saved instance state bundle, written in onSaveInstanceState and read back in
	 * onRestoreInstanceState.
	 */
	private static final String EXTRA_LAST_PICTURE_URI = "extra_last_picture_uri";
	private static final String EXTRA_GALLERY_AND_CAMERA_BUTTONS_DISCOVERY =
			"extra_gallery_and_camera_buttons_discovery";

	/**
	 * Grid rows: an optional default row first, then one row per id from the "ids" extra, in that
	 * order; indexOfLandscape maps ids to positions in this list.
	 */
	private ArrayList<LandscapeItem> items;
	private LandscapeAdapter adapter;

	private FileLandscapeLoader fileLoader;
	private LocationInfo location;
	private ThumbnailListController thumbnailList;

	private UserLandscapeCardController previewController;

	private LandscapeSelector landscapeSelector;

	private GridView gridView;

	private String locationId;
	private boolean openEnabled = false;
	/**
	 * Intent from the last successful gallery pick; it is kept in saved state and cleared when a
	 * pick is cancelled.
	 */
	private Intent lastResult;
	private String lastResultKey = "extra_last_result";
	private View deviceGalleryButton;
	private View organizerLayout;
	/**
	 * Holds only the most recent request, and onRequestPermissionsResult hands a result to it only
	 * when the request codes match.
	 */
	private PermissionRequester permissionRequest;
	/**
	 * Output Uri given to the camera app; it is saved with the instance state so it survives
	 * recreation, and it is set to null once the photo is loaded.
	 */
	private Uri lastPictureUri;
	private boolean editEnabled;
	/**
	 * Read in onResume's posted runnable, so the gallery flow starts after the first layout.
	 */
	private boolean openGalleryOnStart;
	private boolean openCameraEnabled = true;
	private ViewHighlighter galleryHint;
	private ViewHighlighter cameraHint;
	/**
	 * Non-null only while the hint is on screen, and its dismiss listener sets it back to null;
	 * maybeShowHint and onBackPressed both test it.
	 */
	private PopupWindow hintPopup;
	private View progressView;

	private Button editButton;

    @SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Extras with their defaults when absent: openEnabled and openCameraEnabled default to
		// true, while editing, the default row and the new-landscape strip default to false.
		ArrayList<String> landscapeIds = getIntent().getStringArrayListExtra("ids");
		final String selectedLandscapeId = getIntent().getStringExtra("selectedLandscapeId");
		locationId = getIntent().getStringExtra("resolvedLocationId");
		boolean showDefault = getIntent().getBooleanExtra("extra_show_default_landscape", false);
		openEnabled = getIntent().getBooleanExtra("openEnabled", true);
		editEnabled = getIntent().getBooleanExtra("extra_edit_enabled", false);
		boolean showNew = getIntent().getBooleanExtra("extra_show_new", false);
		openCameraEnabled = getIntent().getBooleanExtra("extra_open_camera_enabled", true);
		setContentView(R.layout.landscape_organizer_layout);


		Toolbar myToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);
		myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LandscapeOrganizerActivity.this.onBackPressed();
			}
		});

		progressView = findViewById(R.id.progress_view);
		// The selector must exist before the thumbnail strip is built, because showLandscapes
		// reads its landscape list.
		landscapeSelector = new LandscapeSelector();
		landscapeSelector.setSelectedId(selectedLandscapeId);
		landscapeSelector.setup(this);
		landscapeSelector.changeEvent.add(new EventListener() {
			public void onEvent(Event event) {
				onLandscapeChanged();
			}
		});

		if (AppFlags.portraitOnly) {
			// SCREEN_ORIENTATION_USER_PORTRAIT exists only from API 18, so older devices get plain
			// portrait.
			if (Build.VERSION.SDK_INT < 18) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
			}
		}

		findViewById(R.id.buttons_section).setVisibility(AppFlags.buttonsHidden ? View.GONE : View.VISIBLE);

		this.organizerLayout = findViewById(R.id.landscape_organizer_layout);
		this.openGalleryOnStart = getIntent().getBooleanExtra("extra_open_gallery", false);


		if (AppFlags.portraitOnly) {
			ActionBar actionBar = this.getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}

		
		this.setTitle(Localization.get("Landscapes"));

		this.fileLoader = new FileLandscapeLoader(this);




		editButton = findViewById(R.id.edit);
		editButton.setVisibility(editEnabled ? View.VISIBLE : View.GONE);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openEditor();
			}
		});

		editButton.setText(Localization.get("Edit Landscape"));

		this.items = new ArrayList<LandscapeItem>();

		deviceGalleryButton = findViewById(R.id.device_gallery);
		deviceGalleryButton.setOnClickListener(this);
		deviceGalleryButton.setVisibility(openEnabled ? View.VISIBLE : View.GONE);

		View cameraButton = findViewById(R.id.camera);
		cameraButton.setOnClickListener(this);
		cameraButton.setVisibility(openCameraEnabled ? View.VISIBLE : View.GONE);


		// The default row is added only when a location id and the show-default flag are both
		// present, and it is inserted before the listed landscapes so it is row 0.
		if (locationId != null && showDefault) {
			location = LocationInfoCollection.geti().get(locationId);
			
			// This throws if the id is not in LocationInfoCollection. A location without its own
			// landscape falls back to the built-in village id, so the row always stores a real id
			// for its label and thumbnail.
			String landscapeId = location.resolveLandscapeId();
            String title;

			if (landscapeId == null) {
				landscapeId = LandscapeInfoCollection.geti().get("com.yowindow.village").getId();
			}

			Assert.notNull(landscapeId, "landscapeId can NOT be null");
			LandscapeInfo defaultInfo = LandscapeInfoCollection.geti().get(landscapeId);
			if (defaultInfo != null && defaultInfo.getManifest() != null) {
                // Label is "Default (name)" when the resolved landscape has a manifest, else just
                // "Default".
                title = Localization.get("Default") + " (" + Localization.get(defaultInfo.getManifest().getName()) + ")";
			}
			else {
                title = Localization.get("Default");
			}
            items.add(new LandscapeItem(title, landscapeId, true));
		}

		if (selectedLandscapeId != null && selectedLandscapeId.startsWith("file://")) {
			fileLoader.setSource(selectedLandscapeId);
		}

		if (landscapeIds != null) {
            // Every listed id must be in LandscapeInfoCollection with a manifest, and demo
            // landscapes get a localized "(Demo)" suffix.
            for (String landscapeId : landscapeIds) {
                LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscapeId);
                String title = Localization.get(landscapeInfo.getManifest().getName());
                if (Host.geti().getModel().getDemoManager().isDemo(landscapeId)) {
                    title += " (" + Localization.get("Demo") + ")";
                }
                items.add(new LandscapeItem(title, landscapeInfo.getId()));
            }
        }
		this.gridView = findViewById(R.id.grid);
		adapter = new LandscapeAdapter(this, items);
		// Keeps the thumbnail strip in step whenever the grid adapter reports a data change.
		adapter.dataChangedEvent.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				if (thumbnailList != null) {
					thumbnailList.refresh();
				}
			}
		});

		// The column count comes from the screen size and is known at once. The item width needs
		// the grid's measured width, which is only valid after layout, so the adapter is attached
		// in a posted runnable.
		final int columnCount = calculateColumnCount(this);
		gridView.setNumColumns(columnCount);
		final LandscapeInfo selectedInfo = LandscapeInfoCollection.geti().get(selectedLandscapeId);

		gridView.post(
			new Runnable() {
				public void run() {
					// For example, a grid 1080 px wide with 3 columns gives items 360 px wide, and
					// integer division drops any remainder.
					int itemWidth = gridView.getWidth() / columnCount;
					adapter.setItemWidth(itemWidth);
					gridView.setAdapter(adapter);
					gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							LandscapeItem item = (LandscapeItem) adapter.getItem(position);
							String landscapeId = item.landscapeId;
							// The default row hands null to the selector instead of its stored id,
							// and onLandscapeChanged maps null back to that row through
							// indexOfLandscape.
							if (item.isDefault) {
								landscapeId = null;
							}
							// Clears the touch state of the tapped cell; the lasting highlight
							// comes from adapter.selectIndex in onLandscapeChanged.
							view.setActivated(false);
							view.setPressed(false);
							landscapeSelector.setSelectedId(landscapeId);
							landscapeSelector.setShowPreview(true);
							landscapeSelector.selectLandscape(landscapeId, null);
						}

					});
					gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);


					// Only native landscapes are highlighted in the grid at start, while local
					// ones are marked in the preview controller further down.
					if (selectedInfo != null && selectedInfo.isNative()) {
						adapter.selectIndex(indexOfLandscape(selectedLandscapeId));
					}
				}
			});

		thumbnailList = new ThumbnailListController();
		thumbnailList.showLandscapes(landscapeSelector.getLandscapeList());

		thumbnailList.setSelectionListener(new ThumbnailListController.ThumbnailSelectListener() {
			@Override
			public void onSelected(String landscapeId, String fileUri, boolean builtIn) {
				// Thumbnail picks also tell the selector whether the item is built in, and pass
				// the file Uri along with the id.
				landscapeSelector.setDefaultSelected(builtIn);
				landscapeSelector.setSelectedId(landscapeId);
				landscapeSelector.setShowPreview(true);
				landscapeSelector.selectLandscape(landscapeId, fileUri);
			}
			
		});

		thumbnailList.setClearListener(new ThumbnailListController.ThumbnailClearListener() {
			@Override
			public void onCleared() {
				landscapeSelector.applyAction(null, null, ACTION_SHOW_HINT);
			}
		});

		Resources resources = getResources();
		// Thumbnails and preview cards share one square size taken from a dimension resource.
		int size = resources.getDimensionPixelSize(R.dimen.organizer_horizontal_list_item_size);
		thumbnailList.setThumbSize(size, size);
		thumbnailList.setSelectedId(selectedLandscapeId);
		if (!TextUtils.isEmpty(locationId)) {
			thumbnailList.setLocation(locationId);
		}
		thumbnailList.setup(this);


		// Either shows the strip of newly added landscapes or clears it, so the new list is never
		// left over from a past visit.
		if (showNew) {
			thumbnailList.showNewLandscapes();
		} else {
			thumbnailList.clearNewLandscapes();
		}

		previewController = new UserLandscapeCardController();
		previewController.setThumbSize(size, size);

		if (selectedInfo != null && selectedInfo.isLocal()) {
			previewController.setSelectedId(selectedLandscapeId);
		}

		previewController.setup(this);
		// A new pick in the preview cards selects and loads the landscape, and a repeat pick only
		// reopens the preview.
		previewController.selectedEvent.add(new EventListener() {

			@Override
			public void onEvent(Event e) {
				String landscapeId = previewController.getSelectedId();
				landscapeSelector.setSelectedId(landscapeId);
				landscapeSelector.setShowPreview(true);
				landscapeSelector.selectLandscape(landscapeId, null);
			}

		});
		previewController.reselectedEvent.add(new EventListener() {

			@Override
			public void onEvent(Event e) {
				landscapeSelector.setShowPreview(true);
			}

		});
		// A change event updates the selected id and preview without calling selectLandscape.
		previewController.changeEvent.add(new EventListener() {

			@Override
			public void onEvent(Event e) {
				String landscapeId = previewController.getSelectedId();
				landscapeSelector.setSelectedId(landscapeId);
				landscapeSelector.setShowPreview(true);
			}

		});



	}

	@SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		// Below API 11 this returns null, which leaves the inflater to create the view itself.
		if (Build.VERSION.SDK_INT >= 11) {
			return super.onCreateView(parent, name, context, attrs);
		}

		return null;
	}

	@Override
	protected void onDestroy() {
		// The listener is detached before release, so the loader cannot call back into a destroyed
		// activity.
		if (fileLoader != null) {
			fileLoader.setListener(null);
			fileLoader.release();
			fileLoader = null;
		}
		if (thumbnailList != null) {
			thumbnailList.release();
			thumbnailList = null;
		}
		if (previewController != null) {
			// The preview controller gets only onPause here before its reference is dropped.
			previewController.onPause();
			previewController = null;
		}
		super.onDestroy();

	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}



	@Override
	public void onBackPressed() {
		if (hintPopup != null) {
			hintPopup.dismiss();
			hintPopup = null;
			return;
		}
		landscapeSelector.cancelSelection();
		if (thumbnailList != null && thumbnailList.isInSelectionMode()) {
			return;
		}
		landscapeSelector.applyAction(null, null, ACTION_CLOSE);
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
	    return super.onTouchEvent(event);
    }


	/////////////////
	// CLASSES
	/////////////////

	public static class LandscapeItem {
		public String label;
		public String landscapeId;
        private boolean isDefault;


        public LandscapeItem(String label, String landscapeId) {
			this.label = label;
			this.landscapeId = landscapeId;
		}

        public LandscapeItem(String label, String landscapeId, boolean isDefault) {
            this(label, landscapeId);
            this.isDefault = isDefault;
        }

		public String toString() {
			return label;
		}

		public boolean isBuiltIn() {
			// A built-in landscape is one whose id starts with the built-in prefix, and a null id
			// is never built in.
			return landscapeId != null && landscapeId.startsWith("com.yowindow");
		}
	}

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.device_gallery:
                browseForPhoto();
                break;
            case R.id.camera:
                openCamera();
                break;
            default:
                break;
        }
    }

    /**
     * Runs on each selector change event and makes the grid, thumbnail strip and preview cards
     * agree on a single selection. The edit button is enabled only from the info of a non-built-in
     * landscape.
     */
    private void onLandscapeChanged() {
	    String landscapeId = landscapeSelector.getSelectedId();
        // The "com.yowindow" prefix marks built-in landscapes, as in LandscapeItem.isBuiltIn.
        // Those, and the default's null id, are highlighted in the grid and cleared from the
        // thumbnail and preview lists. Any other id must be in LandscapeInfoCollection or this throws.
        if (landscapeId == null || landscapeId.startsWith("com.yowindow")) {
            thumbnailList.setSelectedId(null);
            previewController.setSelectedId(null);
            adapter.selectIndex(indexOfLandscape(landscapeId));
        } else {
            LandscapeInfo info = LandscapeInfoCollection.geti().get(landscapeId);
            if (info == null) {
                throw new RuntimeException(String.format("landscapeInfo null for %s", landscapeId));
            }
            editButton.setEnabled(info.isEditable());
            thumbnailList.setSelectedId(landscapeId);
            previewController.setSelectedId(landscapeId);
            // -1 clears the grid highlight, because a user landscape is shown in the other two
            // views instead.
            adapter.selectIndex(-1);
        }
    }

	/**
	 * Linear search: a null id matches the default row, and any other id is compared without case.
	 * For example, with rows [default, "A", "B"], null gives 0 and "a" gives 1. With no default
	 * row, null matches nothing, because equalsIgnoreCase(null) is false, so the result is -1.
	 */
	private int indexOfLandscape(String landscapeId) {
		for (int i = 0; i < items.size(); i++) {
			LandscapeItem item = items.get(i);
			if (item.isDefault && landscapeId == null) {
				return i;
			}
			if (item.landscapeId.equalsIgnoreCase(landscapeId)) return i;
		}
		return -1;
	}

	/**
	 * Runs only after storage permission is granted, and it reloads both the preview cards and the
	 * file loader.
	 */
	private void reloadGallery() {
		previewController.loadLandscapes();
		fileLoader.mode = 3;
		fileLoader.load();
	}


	private void openCamera() {
		if (landscapeSelector.isDiscoveryPending()) {
			Bundle bundle = new Bundle();
			AppContext.geti().firebaseAnalytics.logEvent("lo_discovery_open_camera", bundle);
		}
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			if (Build.VERSION.SDK_INT >= 24) {
				File file = createCameraFile();
				if (file == null) {
					Toast.makeText(this, Localization.get("Error"), Toast.LENGTH_SHORT).show();
					return;
				}
				lastPictureUri = FileProvider.getUriForFile(this, "yo.app.fileprovider", file);
			}
			else {
				File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				File file = new File(storageDir, createCameraFileName() + ".jpg");
				lastPictureUri = Uri.fromFile(file);
			}

			if (lastPictureUri == null) {
				Toast.makeText(this, Localization.get("Error"), Toast.LENGTH_SHORT).show();
				return;
			}
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, lastPictureUri);
			startActivityForResult(takePictureIntent, CAMERA_REQUEST);
		}

	}

	private String createCameraFileName() {
		// The yyyyMMdd_HHmmss timestamp makes names unique unless two shots happen within the same
		// second.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String time = sdf.format(new Date());
		return "camera_landscape_" + time;
	}

	private File createCameraFile() {
		return FileUtils.createFile(this, createCameraFileName(), ".jpg");
	}

	private void openEditor() {
    	// The landscape to edit comes from the launch intent, not from the current selection, and
    	// an empty id makes the edit button do nothing.
    	String landscapeId = getIntent().getExtras().getString("extra_current_landscape", null);
    	if (TextUtils.isEmpty(landscapeId)) {
    		return;
    	}
    	Intent intent = SkyEraserActivity.createIntent(this, landscapeId);
    	startActivityForResult(intent, EDIT_REQUEST);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (permissions == null || permissions.length == 0) {
			return;
		}
		Logger.log("LandscapeOrganizerActivity", "onRequestPermissionsResult(), permissions[0]=" + permissions[0] + ", grantResults[0]=" + grantResults[0]);
		if (permissionRequest != null && permissionRequest.requestCode == requestCode) {
			permissionRequest.onPermissionResult(permissions, grantResults);
		} else if (previewController != null) {
			previewController.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the gallery result, the pending camera Uri, the discovery state and the preview
        // controller's own state, so a recreated activity can finish a pending camera or gallery
        // flow.
        super.onSaveInstanceState(outState);
        if (lastResult != null) {
            outState.putParcelable(lastResultKey, lastResult);
        }
        if (lastPictureUri != null) {
            outState.putParcelable(EXTRA_LAST_PICTURE_URI, lastPictureUri);
        }
        outState.putBoolean(EXTRA_GALLERY_AND_CAMERA_BUTTONS_DISCOVERY, landscapeSelector.isDiscoveryPending());
        previewController.saveState(outState);
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.containsKey(lastResultKey)) {
			lastResult = savedInstanceState.getParcelable(lastResultKey);
		}
        if (savedInstanceState.containsKey(EXTRA_LAST_PICTURE_URI)) {
            lastPictureUri = savedInstanceState.getParcelable(EXTRA_LAST_PICTURE_URI);
        }
        landscapeSelector.setDiscoveryShown(savedInstanceState.getBoolean(EXTRA_GALLERY_AND_CAMERA_BUTTONS_DISCOVERY, false));
        previewController.restoreState(savedInstanceState);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
    	// The handlers run first, and then every result, whatever its code, is also forwarded to
    	// the selector and the preview controller.
    	Logger.log("LandscapeOrganizerActivity", "onActivityResult: requestCode=%d, resultCode=%d", requestCode, resultCode);
    	switch (requestCode) {
    		case CAMERA_REQUEST:
    			handleCameraResult(resultCode, resultData);
    			break;
    		case SELECT_PHOTO_REQUEST:
    			handlePhotoSelected(resultCode, resultData);
    			break;
    		case 8:
    		case EDIT_REQUEST:
    			handleEditResult(requestCode, resultCode, resultData);
    			break;
            default:
                break;
    	}
    	landscapeSelector.onActivityResult(requestCode, resultCode, resultData);
        previewController.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * The analytics event is logged before the result code is checked, so cancelled shots are
     * counted too. On success the stored Uri is used once and then cleared, and the discovery hint
     * is turned off.
     */
    private void handleCameraResult(int resultCode, Intent resultData) {
		if (landscapeSelector.isDiscoveryPending()) {
			Bundle bundle = new Bundle();
			AppContext.geti().firebaseAnalytics.logEvent("lo_discovery_camera_result", bundle);
		}
    	if (resultCode != RESULT_OK) {
    		return;
    	}
		if (lastPictureUri == null) {
			return;
		}
        landscapeSelector.loadPicture(lastPictureUri, true, true);
    	lastPictureUri = null;
		landscapeSelector.setDiscoveryShown(false);
    }

    /**
     * Acts only on RESULT_OK when the editor says the landscape was updated. The returned data
     * Uri, as a string, is the landscape id.
     */
    private void handleEditResult(int requestCode, int resultCode, Intent data) {
    	if (resultCode != Activity.RESULT_OK) {
    		return;
    	}
		if (!data.getBooleanExtra("param_landscape_updated", false)) return;
	    GeneralOptions.onLandscapeEdited();
		Host.geti().firebaseAnalytics.setUserProperty("photo_landscape_made", "true");
	    applyEditParams(data);
    	Uri uri = data.getData();
    	String landscapeId = uri.toString();
		LandscapeInfo info = LandscapeInfoCollection.geti().get(landscapeId);
		if (info == null) {
			// For EDIT_REQUEST, the id that was opened for editing is added to the details. Debug
			// builds throw, and others log and stop.
			StringBuilder sb = new StringBuilder();
			sb.append("landscapeId=");
			sb.append(landscapeId);
			if (requestCode == EDIT_REQUEST) {
				sb.append("\n");
				sb.append("editedLandscape=");
				Bundle bundle = getIntent().getExtras();
				sb.append(bundle.getString("extra_current_landscape", null));
			}
	        String details = sb.toString();
			if (Logger.debug) {
				throw new RuntimeException("landscapeInfo null: " + details);
			}
			Logger.severe("landscapeInfo null", details);
			return;
		}
    	// The cached thumbnail is dropped from Picasso and deleted from disk so the edited image
    	// is redrawn, and then the landscape is selected again with the preview shown.
    	File thumb = new ThumbFiles(this).getThumbFile(info);
    	Picasso.with(this).invalidate(thumb);
    	thumb.delete();
    	landscapeSelector.setShowPreview(true);
	    landscapeSelector.setSelectedId(landscapeId);
		landscapeSelector.selectLandscape(landscapeId, null);
    }

	/**
	 * Edit parameters are applied only when the result carries an "extra_params" bundle.
	 */
	private void applyEditParams(Intent data) {
		if (data.getExtras() == null) return;
		if (!data.hasExtra("extra_params")) return;
		Bundle bundle = data.getBundleExtra("extra_params");
		EditParams p = new EditParams();
		p.apply(bundle);
	}

	/**
	 * Any result other than RESULT_OK also clears lastResult. A null intent with RESULT_OK leaves
	 * the old lastResult in place.
	 */
	private void handlePhotoSelected(int resultCode, Intent data) {
		if (landscapeSelector.isDiscoveryPending()) {
			Bundle bundle = new Bundle();
			AppContext.geti().firebaseAnalytics.logEvent("lo_discovery_photo_selected", bundle);
		}
		if (resultCode != Activity.RESULT_OK) {
			lastResult = null;
			return;
		}
		if (data == null) {
			return;
		}
		lastResult = data;
		landscapeSelector.loadPicture(lastResult.getData(), false, false);
		landscapeSelector.setDiscoveryShown(false);
	}


	@SuppressLint("NewApi")
	private void browseForPhoto() {
		if (landscapeSelector.isDiscoveryPending()) {
			Bundle bundle = new Bundle();
			AppContext.geti().firebaseAnalytics.logEvent("lo_discovery_browse_for_photo", bundle);
		}
		permissionRequest = new PermissionRequester(this, 2, new Runnable() {
			public void run() {
				reloadGallery();
			}
		}, Manifest.permission.READ_EXTERNAL_STORAGE, Localization.get("A permission required to open files"));
		permissionRequest.requestPermission();
	}

	/**
	 * Asks for one runtime permission and runs onGranted once it is held. Before API 23,
	 * permissions are granted at install, so onGranted runs at once. A denial shows a dialog whose
	 * Retry asks again, while Cancel only closes it.
	 */
	public static class PermissionRequester {
		public int requestCode;
		public Runnable onGranted;
		private final Activity activity;
		private final String permission;
		private final String rationale;

		public PermissionRequester(Activity activity, int requestCode, Runnable onGranted, String permission,
		                           String rationale) {
			this.activity = activity;
			this.requestCode = requestCode;
			this.onGranted = onGranted;
			this.permission = permission;
			this.rationale = rationale;
		}

		@SuppressLint("NewApi")
		public void requestPermission() {
			if (Build.VERSION.SDK_INT >= 23 && activity.checkSelfPermission(permission)
					!= PackageManager.PERMISSION_GRANTED) {
				activity.requestPermissions(new String[]{permission}, requestCode);
			} else {
				onGranted.run();
			}
		}

		public void onPermissionResult(String[] permissions, int[] grantResults) {
			// Only the first grant result is checked, because requestPermission always asks for
			// exactly one permission.
			boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if (!granted) {
				showRationale();
			} else {
				onGranted.run();
			}

		}

		private void showRationale() {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			String title = Localization.get(Localization.get("Landscapes"));
			builder.setMessage(Localization.get(rationale)).setCancelable(true)
					.setTitle(title)
					.setNegativeButton(Localization.get("Cancel"), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setPositiveButton(Localization.get("Retry"), new DialogInterface.OnClickListener() {


						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestPermission();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
        FirebaseUserActions.getInstance().end(getIndexAction());
	}

	@Override
	protected void onResume() {
		super.onResume();
		findViewById(R.id.highlight_section).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
			                           int oldRight, int oldBottom) {
				maybeShowHint();
			}
		});
		gridView.post(new Runnable() {
			@Override
			public void run() {
				maybeShowHint();
				if (openGalleryOnStart) {
					browseForPhoto();
				}
			}
		});
		if (thumbnailList != null) {
			thumbnailList.resume();
		}
	}

	@Override
	protected void onPause() {
		if (thumbnailList != null) {
			thumbnailList.pause();
		}
		super.onPause();
	}

	/**
	 * Shows the hint only while discovery is pending and no popup is already open.
	 */
	private void maybeShowHint() {
		if (!landscapeSelector.isDiscoveryPending()) return;
		if (hintPopup != null) return;
		showHint();
	}

	/**
	 * Highlights the gallery and camera buttons, shows the grid cover view and opens a popup below
	 * the buttons section, offset by the content margin. The highlighters are created once and
	 * disposed in the dismiss listener, which also clears hintPopup.
	 */
	private void showHint() {
		if (galleryHint == null) {
			galleryHint = new ViewHighlighter(findViewById(R.id.device_gallery));
			galleryHint.start();
		}
		if (cameraHint == null) {
			cameraHint = new ViewHighlighter(findViewById(R.id.camera), true);
			cameraHint.start();
		}
		findViewById(R.id.grid_hide_view).setVisibility(View.VISIBLE);
		String text = Localization.get("Open a photo or take a picture");
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		@SuppressLint("InflateParams")
 		View popupView = layoutInflater.inflate(R.layout.popup_hint, null);
		TextView textView = popupView.findViewById(R.id.message);
		textView.setText(text);
		PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setAnimationStyle(R.style.PopupHintAnimation);
		if (Build.VERSION.SDK_INT >= 21) {
			popupWindow.setElevation(10);
		}
		popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.popup_background));
		popupWindow.setOutsideTouchable(true);
		// The popup is twice the gallery button's width, so that button must already be laid out.
		popupWindow.setWidth(findViewById(R.id.device_gallery).getWidth() * 2);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				if (galleryHint != null) {
					galleryHint.dispose();
					galleryHint = null;
				}
				if (cameraHint != null) {
					cameraHint.dispose();
					cameraHint = null;
				}
				hintPopup = null;
				findViewById(R.id.grid_hide_view).setVisibility(View.GONE);
			}
		});
		Resources res = getResources();
		int margin = res.getDimensionPixelSize(R.dimen.base_content_margin);
		popupWindow.showAsDropDown(findViewById(R.id.buttons_section), margin, margin);
		hintPopup = popupWindow;
	}


	/**
	 * The same action object is built for both onStart and onStop.
	 */
	public Action getIndexAction() {
		return Actions.newView("LandscapeOrganizer", "http://[ENTER-YOUR-URL-HERE]");
	}

	@Override
	public void onStart() {
		super.onStart();

		FirebaseUserActions.getInstance().start(getIndexAction());
	}

	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	public void scrollToTop() {
		NestedScrollView scrollView = findViewById(R.id.content_scroll_view);
		scrollView.setScrollY(0);
	}

	/**
	 * Fits 148 dp items plus half of the 8 dp spacing each, inside 8 dp padding on both sides. At
	 * density 2 on a 1080x1920 screen: item 296, padding 32, step 304. The short side gives
	 * (1080-32)/304 = 3 columns and the long side gives (1888)/304 = 6. When the first size entry
	 * is the longer side the long count is returned, and otherwise the short count.
	 */
	public static int calculateColumnCount(Context context) {
		int[] screenSize = DisplayUtil.getScreenSize(context);
		int min = Math.min(screenSize[0], screenSize[1]);
		int itemWidth = LayoutUtils.convertDipToPixels(context, 148);
		int itemsSpacing = LayoutUtils.convertDipToPixels(context, 8);
		int horizontalPadding = itemsSpacing * 2;
		int itemPadding = itemsSpacing / 2;
		int shortSideColumnCount = (min - horizontalPadding) / (itemWidth + itemPadding);
		int max = Math.max(screenSize[0], screenSize[1]);
		int longSideColumnCount = (max - horizontalPadding) / (itemWidth + itemPadding);
		return screenSize[0] == max ? longSideColumnCount : shortSideColumnCount;
	}

	/**
	 * These only toggle the progress view's visibility and do not track nesting, so one hide
	 * undoes any number of shows.
	 */
	public void hideProgress() {
		progressView.setVisibility(View.GONE);
	}

	public void showProgress() {
		progressView.setVisibility(View.VISIBLE);
	}



}
