package pe.alvavex.ommm.activities;

/**
 * About us, opened from the side menu: the company's page under the about-us header that
 * WebContentActivity shows.
 */
public class AboutUSActivity extends WebContentActivity {
}
