/*
 * Lazily created, process-wide singleton whose getters each load one of six slide animations from
 * XML anim resources through AnimationUtils.loadAnimation. The instance holds no state, so
 * getSingleInstance only guards its creation. Each getter call inflates the resource again and
 * returns a new Animation, so a caller can start, cancel or reconfigure one without touching
 * another. The Context argument resolves the resources.
 */
package pe.alvavex.utils;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import pe.alvavex.R;

public class Animator {
	
    private static Animator animatorInstance;
    
    /**
     * The private constructor leaves getSingleInstance as the only way to obtain an instance.
     */
    private Animator (){};
    
    /**
     * The outer null check skips locking once the instance exists. The inner check, made while
     * holding the class lock, stops a thread that waited on the lock from building a second
     * instance.
     */
    public static Animator getSingleInstance() {
    	if (animatorInstance == null) {
    		synchronized(Animator.class) {
    			if (animatorInstance == null) {
    				animatorInstance = new Animator();
    			}
    		}
    	}
    	return animatorInstance;
    }
    
    public Animation getSlideRightIn(Context mCtx) {
    	Animation slideRightIn = AnimationUtils.loadAnimation(mCtx, R.anim.right_in);
    	
    	return slideRightIn;
    }
    
    public Animation getSlideRightOut(Context mCtx) {
    	Animation slideRightOut = AnimationUtils.loadAnimation(mCtx, R.anim.right_out);
    	
    	return slideRightOut;
    }
    
    public Animation getSlideLeftIn(Context mCtx) {
    	Animation slideLeftIn = AnimationUtils.loadAnimation(mCtx, R.anim.left_in);
    	
    	return slideLeftIn;
    }
    
    public Animation getSlideLeftOut(Context mCtx) {
    	Animation slideLeftOut = AnimationUtils.loadAnimation(mCtx, R.anim.left_out);
    	
    	return slideLeftOut;
    }
    public Animation getSlideOutTop(Context mCtx) {
        Animation slideOutTop = AnimationUtils.loadAnimation(mCtx, R.anim.top_out);

        return slideOutTop;
    }
    public Animation getSlideInTop(Context mCtx) {
        Animation slideInTop = AnimationUtils.loadAnimation(mCtx, R.anim.top_in);

        return slideInTop;
    }
}
