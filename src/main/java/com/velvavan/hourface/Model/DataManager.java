/*
 * Holds the app's list of avatar models as a lazily created singleton and persists it to an XML
 * file in the app's private files directory. loadData rebuilds the list from that file, or seeds
 * it with the single default model when the file does not exist, and saveData writes the whole
 * list back. Newly added models go to the front, and delete removes every flagged model along with
 * its folder, then saves. The file has a Models root holding Avatar elements with a faceFolderPath
 * attribute, each with Item children carrying type and itemPath attributes.
 */
package com.velvavan.hourface.Model;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.velvavan.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class DataManager
{
    private static final String TAG = "DataManager";
    private static final String FACE_TEMP_FOLDER = "faceTemp";
    private static final String DATA_FILE = "mpData.xml";
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static DataManager sInstance;

    private ArrayList<AvatarModel> mListAvatar = new ArrayList<AvatarModel>();

    public static DataManager getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new DataManager();
        }

        return sInstance;
    }

    private DataManager()
    {
    }

    public void loadData(Context context)
    {
        Log.d(TAG, "loadData");
        // A fresh list replaces the old one before reading, so a parse error part way through
        // leaves only the avatars read so far.
        mListAvatar = new ArrayList<AvatarModel>();

        File file = new File(context.getFilesDir() + "/" + DATA_FILE);
        if (!file.exists())
        {
            // add default model
            mListAvatar.add(new AvatarModel(context.getFilesDir() + "/res/face"));
            return;
        }

        try (FileInputStream stream = context.openFileInput(DATA_FILE))
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stream, null);
            // Moves to the root start tag, past the XML declaration and whitespace; require throws
            // if the root is not Models.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "Models");
            // Each child handler leaves the parser on its own end tag, so the next END_TAG seen at
            // this level is the closing Models tag, and that ends the loop.
            while (parser.next() != XmlPullParser.END_TAG)
            {
                int eventType = parser.getEventType();
                if (eventType == XmlPullParser.START_TAG)
                {
                    if (parser.getName().equals("Avatar"))
                    {
                        parseAvatarModel(parser);
                    }
                    else
                    {
                        Log.d(TAG, "loadData: skip parser");
                        skip(parser);
                    }
                }
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void saveData(Context context)
    {
        try (FileOutputStream fos = context.openFileOutput(DATA_FILE, Context.MODE_PRIVATE))
        {
            XmlSerializer serializer = Xml.newSerializer();
            // The whole document is built in memory first, and bytes are written only after
            // serialization has finished.
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "Models");
            for (int i = 0; i < mListAvatar.size(); ++i)
            {
                AvatarModel avatarModel = mListAvatar.get(i);

                serializer.startTag(null, "Avatar");
                serializer.attribute(null, "faceFolderPath", avatarModel.getFaceFolderPath());
                for (MPItem item: avatarModel.getMPItems())
                {
                    serializer.startTag(null, "Item");
                    serializer.attribute(null, "type", Integer.toString(item.mItemType.getValue()));
                    serializer.attribute(null, "itemPath", item.mItemPath);
                    serializer.endTag(null, "Item");
                }
                serializer.endTag(null, "Avatar");
            }
            serializer.endTag(null, "Models");
            serializer.endDocument();
            serializer.flush();
            Log.d(TAG, "saveData: " + writer.toString());
            fos.write(writer.toString().getBytes());
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void addModel(AvatarModel model)
    {
        // Index 0 puts the newest model first, ahead of the default one loaded earlier.
        mListAvatar.add(0, model);
    }

    public AvatarModel getModel(int index)
    {
        // Out-of-range indexes, including negatives, return null instead of throwing.
        if (index >= 0 && index < mListAvatar.size())
        {
            return mListAvatar.get(index);
        }
        else {
            return null;
        }
    }

    public ArrayList<AvatarModel> getModels()
    {
        // Returns the live list, so changes made through it are written on the next saveData.
        return mListAvatar;
    }

    public void delete(Context context)
    {
        boolean isDeleteSth = false;

        // Backward iteration keeps the indexes of unvisited models stable while flagged ones are
        // removed.
        for (int i = mListAvatar.size() - 1; i >= 0; --i)
        {
            AvatarModel model = mListAvatar.get(i);
            if (model.mIsWillBeDeleted)
            {
                FileUtils.delete(model.getFaceFolderPath());
                mListAvatar.remove(model);
                isDeleteSth = true;
            }
        }

        // The file is rewritten only when at least one model was removed.
        if (isDeleteSth) {
            saveData(context);
        }
    }

    public void createFaceTmpFolder(Context context)
    {
        String folderPath = getFaceTmpFolder(context);
        // Deleting first makes the temp folder start out empty.
        FileUtils.delete(folderPath);
        FileUtils.mkDir(folderPath);
    }

    public String getFaceTmpFolder(Context context)
    {
        return context.getFilesDir() + "/" + FACE_TEMP_FOLDER;
    }

    private void parseAvatarModel(XmlPullParser parser)
    {
        try
        {
            parser.require(XmlPullParser.START_TAG, null, "Avatar");
            String faceFolderPath = parser.getAttributeValue(null, "faceFolderPath");
            AvatarModel newModel = new AvatarModel(faceFolderPath);
            // The model is added before its items are read, so an error among its items still
            // leaves it in the list with whatever items were parsed.
            mListAvatar.add(newModel);
            Log.d(TAG, "parseAvatarModel: " + newModel.getFacePath() + ", " + newModel.getIconPath());

            while (parser.next() != XmlPullParser.END_TAG)
            {
                int eventType = parser.getEventType();
                if (eventType == XmlPullParser.START_TAG)
                {
                    if (parser.getName().equals("Item"))
                    {
                        Log.d(TAG, "loadData: parse item");
                        MPItem item = parseItems(parser);
                        if (item != null)
                        {
                            // addMPItem replaces earlier items of the same type, so with two HAIR
                            // entries the later one wins.
                            newModel.addMPItem(item);
                        }
                    }
                    else {
                        Log.d(TAG, "loadData: skip parser");
                        skip(parser);
                    }
                }
            }
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private MPItem parseItems(XmlPullParser parser)
    {
        MPItem retMpItem = null;

        try
        {
            parser.require(XmlPullParser.START_TAG, null, "Item");
            // The stored int maps back through MPItemType.valueOf, and an unknown value yields an
            // item with a null type.
            int type = Integer.parseInt(parser.getAttributeValue(null, "type"));
            String itemPath = parser.getAttributeValue(null, "itemPath");
            retMpItem = new MPItem(type, itemPath);
            Log.d(TAG, "parseItems: " + retMpItem.mItemType + ", " + retMpItem.mItemPath);
            // For a self-closing Item the next event is already its END_TAG, so readText returns
            // an empty string and the require below still passes; any text content is read and
            // discarded.
            readText(parser);
            parser.require(XmlPullParser.END_TAG, null, "Item");
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return retMpItem;
    }

    private String readText(XmlPullParser parser)
    {
        String result = "";

        try
        {
            // Reads only direct text; nextTag then moves to the following tag, skipping
            // whitespace.
            if (parser.next() == XmlPullParser.TEXT)
            {
                result = parser.getText();
                parser.nextTag();
            }
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return result;
    }

    private void skip(XmlPullParser parser)
    {
        try
        {
            // Works only with the parser on a start tag; otherwise it returns without moving.
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
                return;
            }
            // Depth counts open elements; for <X><Y/></X> it goes 1, 2, 1, 0 and stops on X's end
            // tag, so the caller's next() moves past X.
            int depth = 1;
            while (depth != 0)
            {
                switch (parser.next())
                {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                }
            }
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
