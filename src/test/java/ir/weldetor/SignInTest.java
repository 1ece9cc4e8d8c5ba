package ir.weldetor;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
    }

    @After
    public void tearDown() throws Exception {
        phone.close();
    }

    @Test
    public void loginOpensTheMainScreen() {
        phone.login("sara", "sara123");
        assertEquals(MainActivity.class, phone.top().getClass());
        assertEquals("sara", phone.text("txtName"));
    }
}
