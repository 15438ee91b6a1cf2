// The languages (L6): each language button of the login screen restarts it in that language.
package mn.btgt.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    /** The language button showing this label, the view its XML onClick hands on. */
    static View button(LoginActivity a, int label) {
        for (View v : LoginActivityTest.views(a.getWindow().getDecorView()))
            if (v instanceof Button && a.getString(label).contentEquals(((Button) v).getText())) return v;
        throw new AssertionError("no button " + a.getString(label));
    }

    static String loginText(LoginActivity a) {
        return LoginActivityTest.text(a.getWindow().getDecorView(), R.id.btn_login);
    }

    /** The login screen the pressed button restarted. */
    static LoginActivity restarted(LoginActivity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    @Test
    public void eachLanguageButtonShowsTheLoginScreenInItsLanguage() throws Exception {
        LoginActivityTest.registered();
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("Нэвтрэх", loginText(a)); // Mongolian on a first start

        a.changeLangEN(button(a, R.string.login_lang_en));
        a = restarted(a);
        assertEquals("Log in", loginText(a));

        a.changeLangCN(button(a, R.string.login_lang_cn));
        a = restarted(a);
        assertEquals("登录", loginText(a));

        a.changeLangRU(button(a, R.string.login_lang_ru));
        a = restarted(a);
        assertEquals("Войти", loginText(a));

        a.changeLangMN(button(a, R.string.login_lang_mn));
        a = restarted(a);
        assertEquals("Нэвтрэх", loginText(a));
    }
}
