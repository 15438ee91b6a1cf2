// The start: the stub server, then the launcher LoginActivity under Robolectric as a user first meets it
// (its permission request granted); prints the texts the screen shows and saves a picture of it in the build folder.
// Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
package mn.btgt.manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        TestSupport.server();
        Application app = RuntimeEnvironment.getApplication();
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The launcher asks for the manifest's permissions and restarts itself; the user allows them.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, shadowOf(first).getNextStartedActivity()).setup().get();
        ImageView logo = a.findViewById(R.id.MyLogo);
        TestSupport.waitFor(() -> logo.getDrawable() != null, 10000);

        System.out.println("== LoginActivity shows:");
        for (View v : LoginActivityTest.views(a.getWindow().getDecorView()))
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());

        View decor = a.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        File out = new File(new File(System.getProperty("stub.keystore", "target/x")).getParentFile(), "login-screen.png");
        try (FileOutputStream f = new FileOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("== screen saved to " + out.getPath());
    }
}
