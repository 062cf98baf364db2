package kr.co.talravo.engine.art;

import timeout.IdleTimeout;

import java.util.ArrayList;

/**
 * Fixed table of tag names whose list positions serve as numeric tag codes, so the order must not
 * change.
 */
public class ArtTagNames extends IdleTimeout {
	private static ArtTagNames instance = null;
	
	private ArrayList<String> tagNames = new ArrayList<String>();
	/**
	 * Some names appear twice, e.g. line, layer and resource; getTagIndex always returns the first
	 * position.
	 */
	private ArtTagNames() {
		tagNames.add("widthOrigin");  // widthOrigin
		tagNames.add("heightOrigin"); // heightOrigin
		tagNames.add("line");     // line
		tagNames.add("text");     // text
		tagNames.add("image");    // image
		tagNames.add("shape");    // shape
		tagNames.add("background");    // background
		tagNames.add("layer");    // layer
		tagNames.add("inline");    // inline
		tagNames.add("file");    // file
		tagNames.add("resource");    // resource
		tagNames.add("bold");    // bold
		tagNames.add("italic");    // italic
		
		tagNames.add("meta");     // meta
		tagNames.add("layer");    // layer
		tagNames.add("sequence"); // sequence
		tagNames.add("name");     // name
		tagNames.add("code");     // code
		tagNames.add("type");     // type
		tagNames.add("point");    // point
		tagNames.add("version");  // version
		tagNames.add("color");    // color
		tagNames.add("line");     // line
		tagNames.add("size");     // size
		tagNames.add("value");    // value
		tagNames.add("left");     // left
		tagNames.add("top");      // top
		tagNames.add("right");    // right
		tagNames.add("bottom");   // bottom
		tagNames.add("x");        // x
		tagNames.add("y");        // y
		tagNames.add("alpha");    // alpha
		tagNames.add("contents"); // contents
		tagNames.add("common");   // common
		tagNames.add("resource"); // resource
		tagNames.add("time");     // time
		tagNames.add("loop");     // loop
		tagNames.add("angle");    // angle
		tagNames.add("width");    // width
		tagNames.add("height");   // height
		tagNames.add("flipH");    // flipH
		tagNames.add("flipV");    // flipV
		tagNames.add("contAlpha");    // content alpha
	}
	
	public static ArtTagNames getInstance(){
		if(instance != null){
			instance.touch();
		}else{
			synchronized (ArtTagNames.class){
				if(instance == null){
					instance = new ArtTagNames();
				}
			}
		}
		
		return instance;
	}

	@Override
	protected void onTimeout() {
		instance = null;
	}

	/**
	 * Throws IndexOutOfBoundsException for an index outside the list.
	 */
	public String getTagName(int tagIndex) {
		return tagNames.get(tagIndex);
	}

	/**
	 * Gets tag names.
	 *
	 * @return the tag names
	 */
	public ArrayList<String> getTagNames() {
		// Returns the live list, so changes by callers affect every later lookup.
		return tagNames;
	}

	/**
	 * Gets tag index.
	 *
	 * @param tagName the tag name
	 * @return the tag index
	 */
	public short getTagIndex(String tagName) {
		// Returns -1 for an unknown name.
		return (short)tagNames.indexOf(tagName);
	}
}
