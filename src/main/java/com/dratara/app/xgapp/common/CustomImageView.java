/*
 * Provides an ImageView that draws its image clipped to a circle or a rounded rectangle. The
 * constructor reads cornerRadius and circle from styled attributes and decodes the android:src
 * resource as a placeholder bitmap. On every onDraw the current drawable becomes a bitmap, which
 * is resized to the padded content area: a longer-side scale for circles, a stretch otherwise. The
 * bitmap is then masked with a circle or rounded rectangle through SRC_IN compositing and drawn at
 * the padding offset, in place of the base class drawing. onMeasure takes the offered sizes as
 * they are.
 */
package com.dratara.app.xgapp.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.dratara.app.xgapp.R;

public class CustomImageView extends AppCompatImageView {

    // 圆角（或圆形）图片
    private boolean circle;
    /**
     * Radius in pixels, used for both corner axes; 0 gives square corners.
     */
    private float cornerRadius;

    /**
     * Decoded once from android:src and used when the view has no drawable.
     */
    private Bitmap placeholder;

    public CustomImageView(Context context) {
        this(context, null);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        // Uses the customImageViewStyle theme attribute as the default style.
        this(context, attrs, R.attr.customImageViewStyle);
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.CustomImageView, defStyleAttr, 0);

        cornerRadius = a.getDimension(R.styleable.CustomImageView_cornerRadius, 0);
        circle = a.getBoolean(R.styleable.CustomImageView_circle, false);

        // The src resource ID is read from the raw attribute set, so a src supplied only through a
        // style or theme is not picked up; 0 means none.
        int resourceId = attrs == null ? 0 : attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
        if (resourceId != 0) {
            placeholder = BitmapFactory.decodeResource(getResources(), resourceId);
        }
        a.recycle();

        Paint imagePaint = new Paint();
        imagePaint.setAntiAlias(true); //消除锯齿
        Paint maskPaint = new Paint();
        maskPaint.setAntiAlias(true); //消除锯齿
    }

    // 生成圆变形图片
    private Bitmap makeCircle(Bitmap bitmap, int width, int height) {
        Paint paint = new Paint();
        paint.setAntiAlias(true); //消除锯齿

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // The center and radius use integer division: a 200x120 area gives a circle centered at
        // (100, 60) with radius 60.
        canvas.drawCircle(width / 2, height / 2, Math.min(width, height) / 2, paint);

        // SRC_IN keeps the bitmap's pixels only where the circle was painted and leaves the rest
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // The bitmap is centered: a 100x50 image in a 200x120 area is offset by (50, 35).
        canvas.drawBitmap(bitmap, (width - bitmap.getWidth()) / 2f,
                (height - bitmap.getHeight()) / 2f, paint);

        return output;
    }

    // 生成圆角矩形图片
    private Bitmap makeRoundedRect(Bitmap bitmap, int width, int height) {
        Paint paint = new Paint();
        paint.setAntiAlias(true); //消除锯齿
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        RectF rect = new RectF(0, 0, width, height);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Drawn at the origin without centering, relying on scaleBitmap having already matched the
        // area size.
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    private Bitmap toBitmap(Drawable drawable) {
        if (drawable == null) {
            // With no drawable the placeholder is used; if there is none, null makes onDraw draw
            // nothing.
            return placeholder != null ? placeholder : null;
        } else if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // 其他类型的Drawable按其固有尺寸绘制到新的Bitmap上
        // 没有固有尺寸的（如颜色，为-1）按控件尺寸
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth(),
                drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * 指定长宽拉伸
     */
    private Bitmap scaleBitmap(Bitmap origin, int newWidth, int newHeight) {
        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix matrix = new Matrix();
        // Each axis is scaled on its own, so the aspect ratio is not kept: 100x50 into 200x200
        // gives factors 2.0 and 4.0.
        float scaleWidth = newWidth / (float) width;
        float scaleHeight = newHeight / (float) height;
        matrix.postScale(scaleWidth, scaleHeight); // 长和宽放大缩小的比例
        Bitmap resizeBitmap = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);

        return resizeBitmap;
    }

    private Bitmap centerCropBitmap(Bitmap origin, int desWidth, int desHeight) {
        Bitmap bitmap = origin;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scale;

        int xIndex = (desWidth - width) / 2;
        int yIndex = (desHeight - height) / 2;
        // Only a bitmap smaller than the target by more than one pixel on both axes stays
        // unscaled; a null matrix makes createBitmap keep the original size.
        boolean notNeedScale = xIndex > 0 && yIndex > 0;
        Matrix matrix = null;
        if (!notNeedScale) {
            // 按较长的一边等比缩放
            float targetSide = width > height ? desWidth : desHeight;
            float longSide = Math.max(width, height);
            scale = targetSide / longSide;
            matrix = new Matrix();
            matrix.postScale(scale, scale);
        }
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

        return bitmap;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The content area excludes padding; both sizes must be positive, because the masking
        // methods create bitmaps of this size on every draw.
        int desiredWidth = canvas.getWidth() - getPaddingLeft() - getPaddingRight();
        int desiredHeight = canvas.getHeight() - getPaddingTop() - getPaddingBottom();

        Bitmap bitmap = toBitmap(this.getDrawable());
        if (bitmap != null) {
            if (circle) {
                bitmap = centerCropBitmap(bitmap, desiredWidth, desiredHeight);
                bitmap = makeCircle(bitmap, desiredWidth, desiredHeight);
            } else {
                bitmap = scaleBitmap(bitmap, desiredWidth, desiredHeight);
                bitmap = makeRoundedRect(bitmap, desiredWidth, desiredHeight);
            }

            // super.onDraw is never called, so only this masked bitmap appears, offset by the left
            // and top padding.
            canvas.drawBitmap(bitmap, getPaddingLeft(), getPaddingTop(), null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Each size is taken from its spec whatever the mode, so wrap_content receives the full
        // space the parent offers.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);
    }
}
