// 启动命令（宿主这一方，不是产品代码）：起服务端替身并发布一版桌面，注册 Keystore 替身，
// 设好服务端地址和车机 ABI，让 Robolectric 按 manifest 创建 Application（这是一次进程启动）；
// 空壳随之打开 RescueActivity 做首次使用。把屏上的文字自上而下印出来，能画时另存一张 PNG。
// 运行：mvn -q test-compile exec:exec
package com.sydaria.codeshell;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sydaria.codeshell.stubs.ServerStandIn;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land")
public class Start {

    @Test
    public void start() throws Exception {
        ServerStandIn server = Host.start();
        server.publish("v2-code", 2, "2.0", 6, "第一版桌面", true, Host.DESKTOP_2, false);
        RescueActivity rescue = Robolectric.buildActivity(RescueActivity.class, Host.started()).setup().get();
        Host.await(rescue, () -> !Host.screen(rescue).contains("正在连接服务器…"));
        System.out.println("== 服务端替身：" + server.url());
        System.out.println("== 屏上（自上而下）：\n" + Host.screen(rescue));
        try {
            View root = rescue.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/rescue.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== 截图：" + png.getAbsolutePath());
        } catch (RuntimeException | LinkageError e) {
            System.out.println("== 这台机器上画不了截图：" + e);
        }
        server.stop();
    }
}
