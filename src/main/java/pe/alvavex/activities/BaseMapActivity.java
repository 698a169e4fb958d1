package pe.alvavex.activities;

/**
 * Base for screens that host a map fragment; the fragment is found through
 * getSupportFragmentManager().
 */
public class BaseMapActivity extends BaseActivity {
}
