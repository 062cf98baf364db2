/*
 * RecyclerView adapter that shows one filled Oval per colour of FullColorPalette and tracks one
 * selected position. The colour list and the selected position are static fields, so every adapter
 * and every ColorViewHolder share them, and creating a new adapter resets both. A click on an item
 * calls setSelectedPosition, which rebinds the old and the new item and reports the change to the
 * optional OnColorSelectedListener.
 */
package app.ui.color;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import kr.co.talravo.buddypet.R;
import kr.co.talravo.lb.android.view.Oval;

public class ColorAdapter
  extends RecyclerView.Adapter<ColorAdapter.ColorViewHolder>
{
  /**
   * Static and shared across instances; ColorViewHolder reads both fields directly instead of
   * through the adapter it is given.
   */
  private static ArrayList<String> colorNames = null;
  private static int selectedPosition = -1;
  private int layoutResId = -1;
  private OnColorSelectedListener colorListener = null;
  
  /**
   * The first argument is the starting selection and the second is the layout resource inflated
   * for each item. The list gets the 32 hex strings of FullColorPalette in declaration order, so
   * getItemCount returns 32.
   */
  public ColorAdapter(int paramInt1, int paramInt2)
  {
    selectedPosition = paramInt1;
    layoutResId = paramInt2;
    colorNames = new ArrayList();
    paramInt1 = ColorAdapter.FullColorPalette.values().length;
    paramInt2 = 0;
    while (paramInt2 < paramInt1)
    {
      colorNames.add(ColorAdapter.FullColorPalette.values()[paramInt2].getHex());
      paramInt2 += 1;
    }
  }
  
  public int getSelectedPosition()
  {
    return selectedPosition;
  }
  
  @Override
  public void onBindViewHolder(ColorViewHolder paramColorViewHolder, int paramInt)
  {
    // The position argument is ignored; bind looks up its own position with getAdapterPosition.
    paramColorViewHolder.bind(this);
  }
  
  @Override
  public ColorViewHolder onCreateViewHolder(ViewGroup paramViewGroup, int paramInt)
  {
    return new ColorViewHolder(LayoutInflater.from(paramViewGroup.getContext()).inflate(layoutResId, paramViewGroup, false));
  }
  
  /**
   * Moving from 3 to 5 rebinds items 3 and 5 and calls the listener with 5. Passing the current
   * position changes nothing and does not call the listener.
   */
  public void setSelectedPosition(int paramInt)
  {
    int i = selectedPosition;
    if (i != paramInt)
    {
      selectedPosition = paramInt;
      // refresh the previously and the newly selected items
      notifyItemChanged(i);
      notifyItemChanged(selectedPosition);
      OnColorSelectedListener localOnColorSelectedListener = colorListener;
      if (localOnColorSelectedListener != null) {
        localOnColorSelectedListener.onColorSelected(this, paramInt);
      }
    }
  }
  
  public void setColorListener(OnColorSelectedListener paramOnColorSelectedListener)
  {
    colorListener = paramOnColorSelectedListener;
  }
  
  @Override
  public int getItemCount()
  {
    return colorNames.size();
  }
  
  @Override
  public int getItemViewType(int paramInt)
  {
    return 0;
  }
  
  /**
   * Needs a selection: at the starting value -1 the list lookup throws IndexOutOfBoundsException.
   */
  public String getSelectedColorName()
  {
    return (String)colorNames.get(selectedPosition);
  }
  
  public static class ColorViewHolder
    extends RecyclerView.ViewHolder
  {
    public Oval colorView = null;
    
    public ColorViewHolder(View paramView)
    {
      super(paramView);
      // The item layout must contain an Oval with id contentView, or the cast or later calls fail.
      colorView = ((Oval)paramView.findViewById(R.id.contentView));
    }
    
    public void bind(final ColorAdapter paramColorAdapter)
    {
      int i = getAdapterPosition();
      if (colorNames.get(i) != null)
      {
        colorView.setFilled(true);
        // Color.parseColor accepts the "#RRGGBB" strings held in the list.
        colorView.setColor(Color.parseColor((String)colorNames.get(i)));
      }
      boolean bool;
      if (selectedPosition == getAdapterPosition()) {
        bool = true;
      } else {
        bool = false;
      }
      // Selected state marks the one item whose position equals the shared selection.
      itemView.setSelected(bool);
      itemView.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View paramAnonymousView)
        {
          // The position is read when the click happens, so it stays right after items move.
          paramColorAdapter.setSelectedPosition(getAdapterPosition());
        }
      });
    }
  }
  
  public static enum AccentColor
  {
    CYAN("#00BCD4"),  PINK("#E91E63"),  BLUE("#2196F3"),  TEAL("#0096B8"),  PURPLE("#9C27B0");
    
    private String hex;
    
    private AccentColor(String paramString)
    {
      hex = paramString;
    }
    
    public String getHex()
    {
      return hex;
    }
    
    /**
     * Returns the hex string, so string concatenation of a constant gives its colour code.
     */
    public String toString()
    {
      return getHex();
    }
  }
  
  public static enum ColorPalette
  {
    INDIGO("#3F51B5"),  BLUE_GREY("#607D8B"),  GREEN("#4CAF50"),  BROWN("#AA5500"),  MAROON("#B71C1C"),  DEEP_PINK("#C51162"),  DEEP_PURPLE("#673AB7"),  BLUE("#2196F3"),  TEAL("#0096B8"),  LIGHT_GREEN("#8BC34A"),  AMBER("#FFC107"),  RED("#F44336"),  PINK("#E91E63"),  PURPLE("#9C27B0"),  LIGHT_BLUE("#03A9F4"),  CYAN("#00BCD4"),  LIME("#CDDC39"),  YELLOW("#FFEB3B"),  ORANGE("#FF9800"),  LIGHT_PINK("#FF4081"),  LIGHT_PURPLE("#D500F9");
    
    private String hex;
    
    private ColorPalette(String paramString)
    {
      hex = paramString;
    }
    
    public String getHex()
    {
      return hex;
    }
    
    public String toString()
    {
      return getHex();
    }
  }
  
  public static enum FullColorPalette
  {
    BLACK("#000000"),  INDIGO("#3F51B5"),  BLUE_GREY("#607D8B"),  GREEN("#4CAF50"),  BROWN("#AA5500"),  MAROON("#B71C1C"),  DEEP_PINK("#C51162"),  DEEP_PURPLE("#673AB7"),  GREY("#757575"),  BLUE("#2196F3"),  TEAL("#0096B8"),  LIGHT_GREEN("#8BC34A"),  AMBER("#FFC107"),  RED("#F44336"),  PINK("#E91E63"),  PURPLE("#9C27B0"),  SILVER("#E0E0E0"),  LIGHT_BLUE("#03A9F4"),  CYAN("#00BCD4"),  LIME("#CDDC39"),  YELLOW("#FFEB3B"),  ORANGE("#FF9800"),  LIGHT_PINK("#FF4081"),  LIGHT_PURPLE("#D500F9"),  WHITE("#FFFFFF"),  BLUE_2("#90CAF9"),  CYAN_2("#80DEEA"),  GREEN_2("#A5D6A7"),  YELLOW_2("#FFF59D"),  RED_2("#FFAB91"),  PINK_2("#F48FB1"),  PURPLE_2("#CE93D8");
    
    private String hex;
    
    private FullColorPalette(String paramString)
    {
      hex = paramString;
    }
    
    public String getHex()
    {
      return hex;
    }
    
    public String toString()
    {
      return getHex();
    }
  }
  
  public static abstract interface OnColorSelectedListener
  {
    public abstract void onColorSelected(ColorAdapter paramColorAdapter, int paramInt);
  }
}
