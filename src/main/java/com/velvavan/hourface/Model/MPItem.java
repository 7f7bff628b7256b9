/*
 * Describes one applied asset: a thumbnail path used for lists, an item path that identifies it
 * and is saved to XML, and a type stored as a fixed int.
 */
package com.velvavan.hourface.Model;

import java.util.HashMap;
import java.util.Map;

public class MPItem
{
    public String mThumbPath = "";

    public String mItemPath = "";

    public MPItem() {};

    public MPItem(int type, String itemPath)
    {
        // An int with no matching type leaves mItemType null, and the no-argument constructor also
        // leaves it null.
        mItemType = MPItemType.valueOf(type);
        mItemPath = itemPath;
    }

    public enum MPItemType
    {
        HAIR(0),
        GLASSES(1),
        BEARD(2),
        STAMP(3);

        private int mValue;

        // Maps each int value to its enum type, used by valueOf(int)
        private static Map<Integer, MPItemType> sMap = new HashMap<>();

        //populate the Map
        static
        {
            for (MPItemType itemType : MPItemType.values())   {
                sMap.put(itemType.getValue(), itemType);
            }
        }

        //constructor for each enum value
        MPItemType(int value)   {mValue = value;}

        /**
         * Looks up the type by its stored number; for example, 2 gives BEARD, and unknown numbers
         * give null.
         */
        public static MPItemType valueOf(int value)    {
            return sMap.get(value);
        }

        public int getValue() {return mValue;}
    }

    public MPItemType mItemType;
}
