/*
 * Wraps Glide image loading with fixed placeholder, cache and corner options, plus helpers that
 * crop with UCrop, compress with Luban, decode bitmaps, make cache files and turn a Uri into a
 * File. Most loaders return early on a null ImageView, call get(), then load through Glide.with.
 * File output lands under the FileManager directories, so those paths must be non-null, which
 * needs mounted external storage.
 */
package com.moe.core.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.moe.www.MOEApplication;
import com.moe.www.R;
import com.moe.www.activity.BaseActivity;
import com.moe.www.fragment.BaseFragment;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;
import top.zibin.luban.OnRenameListener;

public class ImageUtil {
	/**
	 * The application context, fixed when the class loads; it feeds the Glide builder and the
	 * fragment overload of startUCrop.
	 */
	private static Context context = MOEApplication.application;
	
    /**
     * Builds a new Glide instance on each call. It has a 10 MB memory cache (10 * 1024 * 1024 =
     * 10,485,760 bytes), a 100 MB bitmap pool, and a 100 MB disk cache in the app's internal cache
     * folder under GlideCache.
     */
    public static Glide get() {
        GlideBuilder gBuiler = new GlideBuilder();
        //使用LRU算法的内存缓存策略
        gBuiler.setMemoryCache(new LruResourceCache(10 * 1024 * 1024));
        gBuiler.setBitmapPool(new LruBitmapPool(100 * 1024 * 1024));
        //存储到Application内部存储空间中
        gBuiler.setDiskCache(new InternalCacheDiskCacheFactory(context, "GlideCache", 100 * 1024 * 1024));
        return gBuiler.build(context);
    }
	
	public static void loadRoundImg(String url, ImageView imageView, int radius) {
		if(imageView == null) {
			return;
		}
		HLog.d("ImageUtil","url  == >>>" + url);
		get();
		// Loading through the application context ties the request to the app's lifecycle instead
		// of an activity's.
		Glide.with(MOEApplication.application)
				.load(url)
				.apply(RequestOptions.bitmapTransform(new CircleCrop()))
				.into(imageView);
	}
	public static void loadRoundCornerImg(String url, ImageView imageView, int radius) {
		if(imageView == null) {
			return;
		}
		HLog.d("ImageUtil","url  == >>>" + url);
		get();
		// DiskCacheStrategy.RESOURCE stores the transformed image on disk, so the same url with
		// another radius is cached separately.
		Glide.with(MOEApplication.application)
				.load(url)
				.apply(RequestOptions.bitmapTransform(new RoundedCorners(radius))
				.placeholder(R.drawable.img_loading_default)
				.diskCacheStrategy(DiskCacheStrategy.RESOURCE))
				.into(imageView);
	}
	public static void loadRoundCornerImg4ChatImage(String url, ImageView imageView, int radius) {
		if(imageView == null) {
			return;
		}
		HLog.d("ImageUtil","url  == >>>" + url);
		get();
		// override(400,400) asks for a 400 by 400 decode size, which keeps chat images small
		// whatever the source size.
		Glide.with(MOEApplication.application)
				.load(url)
				.apply(RequestOptions.bitmapTransform(new RoundedCorners(radius))
				.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
				.override(400,400)
				.skipMemoryCache(false))
				.into(imageView);
	}


	public static void loadRoundImg(String url, ImageView imageView, int defaultResID, int radius) {
		if(imageView == null) {
			return;
		}
		Log.d("ImageUtil","url  == >>>" + url);
		get();
		// defaultResID shows while the image loads; unlike load, no error drawable is set here.
		Glide.with(MOEApplication.application)
				.load(url)
				.apply(new RequestOptions()
					.placeholder(defaultResID)
					.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
					.centerCrop()
					.transform(new RoundTransform(MOEApplication.application, radius))
				)
				.into(imageView);
	}

	public static void load(Context context, String imgUrl, ImageView defaultImgView) {
		if(defaultImgView == null) {
			return;
		}
		Log.d("ImageUtil","url  == >>>" + imgUrl);
		get();
		// skipMemoryCache(true) makes each call read from the disk cache or the network; the error
		// drawable replaces a failed load.
		Glide.with(context)
				.load(imgUrl)
				.apply(new RequestOptions()
						.placeholder(R.drawable.img_loading_default)
						.error(R.drawable.icon_load_error)
						.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
						.dontAnimate()
						.skipMemoryCache(true)
				)
				.into(defaultImgView);
	}


	public static void loadBitmap(Context context, Bitmap bitmap, ImageView defaultImgView) {
		get();
		Glide.with(context)
				.load(bitmap)
				.apply(new RequestOptions()
						.placeholder(R.drawable.img_loading_default)
						.error(R.drawable.icon_load_error)
						.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
						.dontAnimate()
						.skipMemoryCache(true)
						.skipMemoryCache(false)
				)
				.into(defaultImgView);

	}

	public static void loadIntoUseFitWidth(final Context context, String imageUrl, final ImageView imageView) {
		if(imageView == null) {
			return;
		}
		// First widens the view to the full display width so that the listener below can derive
		// the height from that width.
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		params.width = width;
		imageView.setLayoutParams(params);


		Glide.with(context)
				.load(imageUrl)
				.apply(new RequestOptions()
						.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
						.placeholder(R.drawable.img_loading_default)
						.error(R.drawable.img_loading_default)
				)
				.listener(new RequestListener<Drawable>() {
					@Override
					public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
						if (imageView == null) {
							return false;
						}
						if (imageView.getScaleType() != ImageView.ScaleType.FIT_XY) {
							imageView.setScaleType(ImageView.ScaleType.FIT_XY);
						}
						ViewGroup.LayoutParams params = imageView.getLayoutParams();
						// A content width of 1080 and a 540 x 300 image give a scale of 2.0 and a
						// height of 600 plus vertical padding; FIT_XY then stretches the image to
						// exactly that box.
						int vw = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
						float scale = (float) vw / (float) resource.getIntrinsicWidth();
						int vh = Math.round(resource.getIntrinsicHeight() * scale) + imageView.getPaddingTop() + imageView.getPaddingBottom();
						params.height = vh;
						imageView.setLayoutParams(params);
						// Returning false lets Glide still set the drawable into the view after
						// the height change.
						return false;
					}

					@Override
					public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
						return false;
					}
				}).into(imageView);
	}




	public static void loadRoundImgPer(Context context,String url, ImageView imageView, int radius) {
		if(imageView == null) {
			return;
		}
		Log.d("ImageUtil","url  == >>>" + url);
		// url is treated as a local file path and wrapped in a File, not loaded as a web address.
		Glide.with(context)
				.load(new File(url))
				.apply(
						new RequestOptions()
							.placeholder(R.drawable.img_loading_default)
						.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
							.centerCrop()
							.transform(new RoundTransform(MOEApplication.application, radius))
				)

				.into(imageView);
	}





	/**
	 * RGB_565 uses two bytes per pixel and drops alpha. The scaled copy keeps the decoded width
	 * and height. decodeFile returns null for an unreadable path, and the next line then throws.
	 */
	public static Bitmap scaleBitmap(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
		Log.i("ImageUtil", "mRootPath == " + path);
		return bitmap;
	}


	public static void startUCrop(BaseFragment baseFragment, Uri uri) {
		// The crop output goes into the package cache folder, named by the current time in
		// milliseconds plus .jpg; both aspect calls ask for a square crop.
		UCrop.of(uri, Uri.fromFile(new File(FileManager.MOE_FILE_CACHE_DIR + "/" + System.currentTimeMillis() + ".jpg")))
				.withAspectRatio(200, 200)
				.withAspectRatio(1, 1)
				.start(context, baseFragment);
	}
	public static void startUCrop(BaseActivity baseActivity, Uri uri) {
		UCrop.of(uri, Uri.fromFile(new File(FileManager.MOE_FILE_CACHE_DIR + "/" + System.currentTimeMillis() + ".jpg")))
				.withAspectRatio(200, 200)
				.withAspectRatio(1, 1)
				.start(baseActivity);
	}

	/**
	 * Returns an empty file, because an existing one is deleted and created again. mkdir makes
	 * only the last folder and any failure there is ignored, so createNewFile may then fail and
	 * only print.
	 */
	public static File makeFile(String fileName) {
		File file = new File(FileManager.MOE_FILE_CACHE_DIR);
		if (!file.exists()) {
			try {
				file.mkdir();
			} catch (Exception e) {
			}
		}
		file = new File(file, fileName);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			try {
				file.delete();
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}


	public static void lubanScaleImg(File file, OnCompressListener onCompressListener) {
		File fileDir = new File(FileManager.MOE_FILE_CACHE_DIR);
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
		File image = new File(FileManager.MOE_IMG_CACHE_DIR);
		if (!image.exists()) {
			image.mkdirs();
		}
		String name = file.getName();
		// GIFs skip compression: the original file goes to onSuccess at once, on the caller's
		// thread.
		if (name.toLowerCase().endsWith("gif")) {
			onCompressListener.onSuccess(file);
			return;
		}

		// ignoreBy(50) leaves inputs under Luban's 50 KB threshold uncompressed; results are
		// written to the image cache folder and reported to onCompressListener.
		Luban.with(MOEApplication.application)
				.load(file)
				.setRenameListener(new OnRenameListener() {
					@Override
					public String rename(String filePath) {
						// Each input gets this one fixed name, so every compression writes the
						// same file name in MOE_IMG_CACHE_DIR.
						return "36548ru79860ty69g473.jpg";
					}
				})
				.ignoreBy(50)
				.setTargetDir(FileManager.MOE_IMG_CACHE_DIR)
				.setCompressListener(onCompressListener)
				.launch();
	}


	/**
	 * Transform Uri to File
	 *
	 * @param uri
	 * @param context
	 * @return
	 */
	public static File getFileByUri(Uri uri, Context context) {
		String path = null;
		// For file Uris the decoded path is looked up in MediaStore by its DATA column; when no
		// row matches, the decoded path itself is returned.
		if ("file".equals(uri.getScheme())) {
			path = uri.getEncodedPath();
			if (path != null) {
				path = Uri.decode(path);
				ContentResolver cr = context.getContentResolver();
				StringBuffer buff = new StringBuffer();
				buff.append("(")
						.append(MediaStore.Images.ImageColumns.DATA)
						.append("=")
						.append("?")
						.append(")");
				Cursor cur = cr.query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA},
						buff.toString(),
						new String[]{path},
						null);
				int imageId =0;
				int dataIdx = 0;
				// If several rows match, the last one supplies both the id and the path.
				for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
					imageId = cur.getInt(cur.getColumnIndex(MediaStore.Images.ImageColumns._ID));
					dataIdx = cur.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
					path = cur.getString(dataIdx);
				}
				cur.close();
				// The content Uri built from the id is only printed, never returned.
				if (imageId != 0) {
					Uri u = Uri.parse("content://media/external/images/media/" + imageId);
					System.out.println("temp uri is :" + u);
				}
			}
			if (path != null) {
				return new File(path);
			}
		} else if ("content".equals(uri.getScheme())) {
			// For content Uris the DATA column of the first row gives the path; an empty cursor
			// leaves path null, so the method returns null.
			String[] proj = {MediaStore.Images.Media.DATA};
			Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				path = cursor.getString(columnIndex);
			}
			cursor.close();



			if (path != null) {
				return new File(path);
			}
		}
		// Also reached for any scheme other than file or content.
		return null;
	}
}
