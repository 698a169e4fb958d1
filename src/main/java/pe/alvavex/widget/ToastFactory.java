/*
 * Builds Toast objects whose view is the custom toast_custom layout, with the message written into
 * that layout's text view. The instance methods use an injected Context, while generateStatic
 * takes the context as a parameter.
 */
package pe.alvavex.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;

import pe.alvavex.R;

public class ToastFactory {
	@Inject private Context context;
	@Inject private LayoutInflater layoutInflater;
	
	public Toast generate(CharSequence text, int duration) {
		return generateStatic(context, text, duration);		
	}
	
	public Toast generate(int stringResId, int duration) {
		return generate(context.getString(stringResId), duration);		
	}

	
	/**
	 * makeText supplies the duration, then setView replaces the default view. That is why the text
	 * must also be set on the inflated layout's own TextView.
	 */
	public static Toast generateStatic(Context context, CharSequence text, int duration) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View inflatedView = inflater.inflate(R.layout.toast_custom, null);
		
		Toast toast = Toast.makeText(context, text, duration);
		TextView tv = (TextView) inflatedView.findViewById(R.id.text); 
		tv.setText(text); 
		toast.setView(inflatedView); 
		return toast;
	}

}
