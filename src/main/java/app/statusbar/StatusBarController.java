/*
 * Opens and closes the notification shade by reflection. It fetches the "statusbar" system service
 * and looks up the expandNotificationsPanel and collapsePanels methods of
 * android.app.StatusBarManager. The constructor loads all three once, and each public call first
 * reloads any piece that is still null. The checked reflection errors are printed and swallowed,
 * so a failed lookup or call does nothing.
 */
package app.statusbar;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StatusBarController {

	private Context context = null;
	private Object statusBarService = null;
	private Class<?> statusBarClass = null;
	private Method expandMethod = null;
	private Method collapseMethod = null;
	
	public StatusBarController(Context context) {
		this.context = context;
		this.loadService();
		this.loadStatusBarClass();
		this.loadMethods();
	}

	private void loadStatusBarClass() {
		try {
			this.statusBarClass = Class.forName("android.app.StatusBarManager");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each method is looked up only while it is still null, so repeat calls retry just the ones
	 * that failed.
	 */
	private void loadMethods() {
		if(this.statusBarClass == null){
			this.loadStatusBarClass();
		}
		if(this.statusBarClass != null){
			if(expandMethod == null){
				try {
					expandMethod = this.statusBarClass.getMethod("expandNotificationsPanel");
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
			}
			if(collapseMethod == null){
				try {
					collapseMethod = this.statusBarClass.getMethod("collapsePanels");
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void loadService() {
		this.statusBarService = this.context.getSystemService ("statusbar");
	}
	
	public void collapse(){
		if(this.collapseMethod == null){
			this.loadMethods();
		}
		if(this.collapseMethod != null){
			if(statusBarService == null){
				this.loadService();
			}
			if(statusBarService != null){
				try {
					// Invoked with no arguments on the service object; an exception thrown inside
					// the target arrives wrapped in InvocationTargetException.
					this.collapseMethod.invoke(this.statusBarService);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void expand(){
		if(this.expandMethod == null){
			this.loadMethods();
		}
		if(this.expandMethod != null){
			if(statusBarService == null){
				this.loadService();
			}
			if(statusBarService != null){
				try {
					this.expandMethod.invoke(this.statusBarService);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
}
