/*
 * A View that carries its own overlay WindowManager.LayoutParams, built once in the constructor.
 * They use the same type, flags, format, animation and gravity as FloatConfig's windowParams, plus
 * an explicit origin and a size of zero. hiddenParams is only allocated and keeps its defaults.
 */
package app.scene.node;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

public class FloatHostView extends View {
    public WindowManager.LayoutParams windowParams = null;//浮动窗体大小和位置参数
    public WindowManager.LayoutParams hiddenParams = null;//隐藏状态窗口参数
    /**
     * initParams runs from the constructor, so both parameter fields are non-null once the view
     * exists.
     */
    public FloatHostView(Context context) {
        super(context);
        initParams();
    }

    @SuppressLint("RtlHardcoded")
    private void initParams() {
        hiddenParams = new WindowManager.LayoutParams();

        windowParams = new WindowManager.LayoutParams();

        // 悬浮窗类型（Android 8.0+ 与旧版本兼容处理）
        windowParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;

        // 不获取焦点、不限制布局、硬件加速
        windowParams.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;

        // 支持透明背景
        windowParams.format = PixelFormat.TRANSLUCENT;

        // 使用系统提供的动画样式
        windowParams.windowAnimations = android.R.style.Animation_Dialog;

        // 左上角对齐坐标系统
        windowParams.gravity = Gravity.LEFT | Gravity.TOP;

        // 初始位置
        windowParams.x = 0;
        windowParams.y = 0;

        // 初始大小为 0
        windowParams.width = 0;
        windowParams.height = 0;
    }
}
