/*
 * Converts between a list of NoteItem entries and JSON holding a "content" array in which each
 * element carries a text, pic or record key. parseContent and buildContent share the same mapping
 * of type 0, 1 and 2 to those keys. A list written by buildContent therefore reads back with the
 * same types as long as each content is non-empty.
 */
package com.evrarel.next.utils;

import android.text.TextUtils;

import com.evrarel.next.bean.NoteItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentJson {
	
	//解析json字符串
	public static List<NoteItem> parseContent(String json){
		List<NoteItem> list=new ArrayList<NoteItem>();
		// A malformed string or element, or no array under "content", ends parsing early; the
		// items already added are still returned.
		try {
			JSONObject root=new JSONObject(json);
			JSONArray jsonArray=root.getJSONArray("content");
			for (int i = 0; i < jsonArray.length(); i++) {
				NoteItem item=new NoteItem();
				JSONObject element=jsonArray.getJSONObject(i);
				String text=element.optString("text");
				String pic=element.optString("pic");
				//先判断是否有text 再判断是否有pic，最后判断是否有record
				String record=element.optString("record");
				if(!TextUtils.isEmpty(text)){
					item.type=0;
					item.content=text;
				}else if(!TextUtils.isEmpty(pic)){
					item.type=1;
					item.content=pic;
				}else if(!TextUtils.isEmpty(record)){
					item.type=2;
					item.content=record;
				}else{
					// An element with no non-empty key becomes an empty text item.
					item.type=0;
					item.content="";
				}
				list.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			LogUtils.debugWithTag("!!!!!!!!!!!!!", "解析错误 = "+e.getLocalizedMessage());
		}
		return list;
		
	}
	
	
	//构建保存的json对象
	public static JSONObject buildContent(List<NoteItem> list) throws JSONException{
		//构建跟节点 array
		JSONArray array=new JSONArray();
		//创建一个object对象，将array数组添加进去
		JSONObject jsonObject=new JSONObject();
		// The array is attached before it is filled; the later puts still appear in the output
		// because the object holds the array itself.
		jsonObject.putOpt("content", array);
		for (int i = 0, c = list.size(); i < c; i++) {
			LogUtils.debugWithTag("!!!!!!!!!!!!!!", "c == "+c);
			JSONObject object = new JSONObject();
			switch (list.get(i).type) {
				case 0:
					// putOpt skips a null content, leaving an empty element that parseContent
					// reads as an empty text item.
					object.putOpt("text", list.get(i).content);
					break;
				case 1:
					object.putOpt("pic", list.get(i).content);
					break;
				case 2:
					object.putOpt("record", list.get(i).content);
					break;
				// An unknown type still adds an empty element.
				default:
					break;
			}
			array.put(object);
		}
		
		return jsonObject;
	}
}
