/*
 * Converts values between Java objects and the JSON forms used by the data service, in both
 * directions. Dates, locations, byte arrays, data-object pointers and file pointers are wrapped in
 * JSON objects tagged by a "__type" member, and getJSONDeSerializableObject reads that tag back to
 * rebuild the Java value. On the way out, getJSONSerializableObject first asks
 * checkAndReturnAllowedType which class to serialize as. It then hands arrays to serializeArray
 * and everything else to serializeObject, and both reuse the same per-type envelope builders. A
 * single static date formatter is shared by every date written or read, including the time nested
 * inside a location.
 */
package com.ibm.mobile.services.data.internal;

import android.content.Context;
import android.location.Location;
import android.util.Base64;
import android.util.Log;

import com.ibm.mobile.services.core.internal.IBMBaaSConfig;
import com.ibm.mobile.services.data.IBMDataClient;
import com.ibm.mobile.services.data.IBMDataClientManager;
import com.ibm.mobile.services.data.IBMDataException;
import com.ibm.mobile.services.data.IBMDataFile;
import com.ibm.mobile.services.data.IBMDataFileException;
import com.ibm.mobile.services.data.IBMDataFileSystem;
import com.ibm.mobile.services.data.IBMDataObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MBaasJSONSerialzation{
	private static final String TAG = MBaasJSONSerialzation.class.getSimpleName();
	/**
	 * Used by every format and parse call in this class, so a date written here is read back with
	 * the same pattern and default-locale settings.
	 */
	static SimpleDateFormat mdf_ = new SimpleDateFormat(MBaasJSONSerialzation.ISO_FORMAT, Locale.getDefault());

	/*
	 *	Below methods provide solution for serializing and deserializing of non primitive types that are allowed in IBM data service
	 *  Non primitive types are - Date, Location, IBMDataFile and IBMDataObject. Each of these types have a predefined JSON format
	 */

	private static final String BASE64_STRING = "base64";
	/**
	 * Key under which a Date envelope holds its formatted text; a location envelope reuses it
	 * inside its nested time object.
	 */
	private static final String DATE_VALUE_STRING = "iso";
	private static final String BINARY_OBJECT_STRING = "binaryObject";
	/**
	 * Discriminator key present in every envelope; its value is one of the *_TYPE_STRING constants
	 * and selects the branch taken when deserializing.
	 */
	private static final String TYPE_STRING = "__type";
	private static final String	BYTE_ARRAY_TYPE_STRING = "Bytes";
	private static final String DATE_TYPE_STRING = "Date";
	private static final String LOCATION_TYPE_STRING = "Location";
	private static final String IBMDATAFILE_IDENTIFIER = "identifier";
	private static final String IBMDATAFILE_TYPE_STRING = "Pointer<IBMDataFile>";
	private static final String IBMDATAOBJECT_CLASSNAME_STRING = "className";
	private static final String IBMDATAOBJECT_ID_STRING = "objectId";
	private static final String IBMDATAOBJECT_TYPE_STRING = "Pointer<IBMDataObject>";
	private static final String LOCATION_COORD = "coordinates";
	private static final String LOCATION_ACCURACY = "horizontalAccuracy";
	private static final String LOCATION_BEARING = "course";
	private static final String LOCATION_ALTITUDE = "altitude";
	private static final String LOCATION_SPEED = "speed";
	private static final String LOCATION_TIME = "time";
	private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSz";

	/**
	 * Turns a value read from service JSON back into a Java value. A JSONObject is matched on its
	 * __type tag, and a JSONArray is scanned element by element into a typed array of dates,
	 * locations, data objects or files. Any other input, an untagged object or an unknown tag
	 * comes back unchanged. JSON, parse and data failures are logged, and the value built so far
	 * is returned instead of an exception.
	 */
	protected static Object getJSONDeSerializableObject(Object object){
		// Null maps straight to null rather than to an empty value.
		if(object == null){
			return null;
		}

		// Starts as the input, so every path that matches nothing returns the original value.
		Object finalObject = object;
		try{
			if(object instanceof JSONObject){
				String typeStr = ((JSONObject)object).optString(TYPE_STRING);
				if(BYTE_ARRAY_TYPE_STRING.equals(typeStr)){
					// Uses the URL-safe alphabet, as serializeByteArray does, so bytes survive a
					// round trip.
					finalObject = Base64.decode(((JSONObject)object).getString(BASE64_STRING), Base64.URL_SAFE);
				}else if(DATE_TYPE_STRING.equals(typeStr)){
					String dateString = ((JSONObject)object).optString(DATE_VALUE_STRING);
					// A missing iso member gives an empty string, and parse then throws; the
					// handler below logs it and the JSONObject itself is returned.
					finalObject = mdf_.parse(dateString);
				}else if(LOCATION_TYPE_STRING.equals(typeStr)){
					finalObject = getDeSerializedLocation(object);
				}else if(IBMDATAOBJECT_TYPE_STRING.equals(typeStr)){
					finalObject = getDeSerializedIBMDataObject(object);
				}else if(IBMDATAFILE_TYPE_STRING.equals(typeStr)){
					finalObject = getDeSerializedIBMDataFile(object);
				}
			}else if(object instanceof JSONArray){
				// Only the array for a tag actually met is allocated, sized to the whole JSON
				// array so that element i lands at index i.
				IBMDataObject[] ibmDataObjectArray = null;
				IBMDataFile[] ibmDataFileArray = null;
				Date dateArray[] = null;
				Location[] locationArray = null;
				int length = ((JSONArray)object).length();
				for(int i = 0; i < length ; i++){
					JSONObject objectAtIndex = ((JSONArray)object).optJSONObject(i);
					// A non-object element stops the scan and returns what has been built. For
					// ["a"] that is the original JSONArray; after two date elements it is the Date
					// array, with the later slots left null.
					if(objectAtIndex == null){
						return finalObject;
					}
					String typeStr = objectAtIndex.optString(TYPE_STRING);
					// The four checks are separate ifs, so in a mixed array each tag fills its own
					// typed array and finalObject ends up as whichever array was assigned last;
					// slots for other tags stay null.
					if(IBMDATAOBJECT_TYPE_STRING.equals(typeStr)){
						if(ibmDataObjectArray == null){
							ibmDataObjectArray = new IBMDataObject[length];
						}
						ibmDataObjectArray[i] = getDeSerializedIBMDataObject(objectAtIndex);
						finalObject = ibmDataObjectArray;
					}
					if(DATE_TYPE_STRING.equals(typeStr)){
						if(dateArray == null){
							dateArray = new Date[length];
						}
						dateArray[i] = mdf_.parse(objectAtIndex.optString(DATE_VALUE_STRING));
						finalObject = dateArray;
					}
					if(LOCATION_TYPE_STRING.equals(typeStr)){
						if(locationArray == null){
							locationArray = new Location[length];
						}
						locationArray[i] = getDeSerializedLocation(objectAtIndex);
						finalObject = locationArray;
					}
					if(IBMDATAFILE_TYPE_STRING.equals(typeStr)){
						if(ibmDataFileArray == null){
							ibmDataFileArray = new IBMDataFile[length];
						}
						ibmDataFileArray[i] = getDeSerializedIBMDataFile(objectAtIndex);
						finalObject = ibmDataFileArray;
					}

				}

			}
		}catch(JSONException je){
			Log.d(TAG, je.getMessage());
		}catch(ParseException pe){
			Log.d(TAG, pe.getMessage());
		}catch(IBMDataException de){
			Log.d(TAG, de.getMessage());
		}catch(IBMDataFileException fce){
			Log.d(TAG, fce.getMessage());
		}
		return finalObject;
	}

	/**
	 * Builds only a pointer: the class name and id go to getSkeletalIBMDataObject, and no other
	 * attributes are restored. Missing members arrive as empty strings through optString.
	 */
	private static IBMDataObject getDeSerializedIBMDataObject(Object object) throws IBMDataException{
		String className = ((JSONObject)object).optString(IBMDATAOBJECT_CLASSNAME_STRING);
		String id = ((JSONObject)object).optString(IBMDATAOBJECT_ID_STRING);

		return DataServiceObjectInternal.getSkeletalIBMDataObject(className, id);
	}

	/**
	 * Looks the file up by identifier in the file system of the data client manager, which is
	 * obtained with the context held by IBMBaaSConfig.
	 */
	private static IBMDataFile getDeSerializedIBMDataFile(Object object) throws IBMDataException, IBMDataFileException{
		String id = ((JSONObject)object).optString(IBMDATAFILE_IDENTIFIER);
		IBMBaaSConfig config  = IBMBaaSConfig.getInstance();
		Context ctx  = config.getContext();
		IBMDataClientManager clMgr = IBMDataClient.getManager(ctx);
		IBMDataFileSystem fileSystem = clMgr.getFileSystem();
		return fileSystem.fileWithIdentifier(id);
	}

	/**
	 * Rebuilds a Location with a null provider from a location envelope, reading coordinates[0] as
	 * latitude and coordinates[1] as longitude, the order getSerializedLocation writes. A missing
	 * coordinates array throws JSONException, which the caller logs.
	 */
	private static Location getDeSerializedLocation(Object object) throws JSONException, ParseException{
		JSONArray coord = ((JSONObject)object).getJSONArray(LOCATION_COORD);
		Location location = new Location((String)null);
		location.setLatitude(coord.optDouble(0));
		location.setLongitude(coord.optDouble(1));

		// The time is a nested Date envelope read with the shared formatter; its ParseException is
		// passed up to the caller.
		String dateString = ((JSONObject)object).optJSONObject(LOCATION_TIME).optString(DATE_VALUE_STRING);
		Date date = mdf_.parse(dateString);
		location.setTime(date.getTime());

		// Optional values are read as text. An absent key yields an empty string and leaves that
		// value unset on the Location; for example, no course means hasBearing stays false.
		String bearing = ((JSONObject)object).optString(LOCATION_BEARING);
		if(bearing.length()>0){
			location.setBearing(Float.parseFloat(bearing));
		}

		String accuracy = ((JSONObject)object).optString(LOCATION_ACCURACY);
		if(accuracy.length()>0){
			location.setAccuracy(Float.parseFloat(accuracy));
		}

		String speed = ((JSONObject)object).optString(LOCATION_SPEED);
		if(speed.length()>0){
			location.setSpeed(Float.parseFloat(speed));
		}

		String altitude = ((JSONObject)object).optString(LOCATION_ALTITUDE);
		if(altitude.length()>0){
			location.setAltitude(Double.parseDouble(altitude));
		}

		return location;
	}
	
	/**
	 * Types that are written to JSON as they are, without an envelope. Both boxed and primitive
	 * classes are listed because array component types can be primitive.
	 */
	private static final Set<Class<?>> mSimpleTypes;
	/**
	 * Types accepted for a single non-array value; one level of subclassing is added in
	 * isComplexType.
	 */
	private static final Set<Class<?>> mComplexTypes;
	
	static{
		mSimpleTypes = new HashSet<Class<?>>();
		mSimpleTypes.add(Byte.class);
		mSimpleTypes.add(byte.class);
		mSimpleTypes.add(Short.class);
		mSimpleTypes.add(short.class);
		mSimpleTypes.add(Float.class);
		mSimpleTypes.add(float.class);
		mSimpleTypes.add(Double.class);
		mSimpleTypes.add(double.class);
		mSimpleTypes.add(Integer.class);
		mSimpleTypes.add(int.class);
		mSimpleTypes.add(Long.class);
		mSimpleTypes.add(long.class);
		mSimpleTypes.add(Number.class);
		mSimpleTypes.add(Character.class);
		mSimpleTypes.add(char.class);
		mSimpleTypes.add(Boolean.class);
		mSimpleTypes.add(boolean.class);
		mSimpleTypes.add(String.class);
		// JSONObject.NULL has its own class, so a JSON null passes through as a simple value.
		mSimpleTypes.add(org.json.JSONObject.NULL.getClass());
		
		mComplexTypes = new HashSet<Class<?>>();
		mComplexTypes.add(Date.class);
		mComplexTypes.add(Location.class);
		mComplexTypes.add(Map.class);
		mComplexTypes.add(ArrayList.class);
		mComplexTypes.add(JSONObject.class);
		mComplexTypes.add(JSONArray.class);
		mComplexTypes.add(IBMDataObject.class);
		mComplexTypes.add(IBMDataFile.class);
	}
	
	private static boolean isSimpleType(Class<?> type){		
		return mSimpleTypes.contains(type);
	}
	
	/**
	 * Accepts the exact listed class, any Map implementation, or a class whose direct superclass
	 * is listed. A subclass of IBMDataObject qualifies, but a subclass of that subclass does not,
	 * since only one superclass level is checked.
	 */
	private static boolean isComplexType(Class<?> type){		
		boolean isComplexType = mComplexTypes.contains(type);
		if (!isComplexType){
			if (Map.class.isAssignableFrom(type)) {
				isComplexType = true;
			}else {				
				Class<?> superClass = type.getSuperclass();
				isComplexType = mComplexTypes.contains(superClass);
			}
		}
		return isComplexType;
	}
	
	/**
	 * Element rule for lists, maps and arrays: the simple types, plus Date, Location, data objects
	 * and files and their subclasses. Nested maps, lists and JSON values fail it.
	 */
	private static boolean isAllowedInMapOrList(Class<?> type){
		return (mSimpleTypes.contains(type) ||
				Date.class.isAssignableFrom(type) || Location.class.isAssignableFrom(type) ||
				IBMDataObject.class.isAssignableFrom(type) || IBMDataFile.class.isAssignableFrom(type));
	}

	/**
	 * Entry point for writing. It returns a value that JSONObject.put accepts, or null when the
	 * type is not allowed or when serialization failed and was logged. The argument must not be
	 * null, since its class is read first.
	 */
	protected static Object getJSONSerializableObject(Object objectToSerialize){
		Class<?> serializableType = checkAndReturnAllowedType(objectToSerialize);

		if (serializableType == null) {
			return null;
		}


		Object finalJsonObject = null;
		try {
			// Arrays are handled by component type and everything else by the chosen class: an
			// int[] gets int, and an ArrayList gets ArrayList.class.
			boolean isArray = objectToSerialize.getClass().isArray();
			finalJsonObject = (isArray) ? serializeArray(objectToSerialize, serializableType) : serializeObject(objectToSerialize, serializableType);
		} catch (JSONException je) {
			Log.d(TAG, je.getMessage());
		}catch (IBMDataException e) {
			Log.d(TAG, e.getMessage());
		}
		return finalJsonObject;
	}

	/**
	 * Picks the class that drives serialization, or returns null when the value is not allowed.
	 * Simple values keep their own class, arrays yield their component type, lists and maps are
	 * checked element by element, data objects collapse to IBMDataObject.class, and other complex
	 * types keep their class.
	 */
	private static Class<?> checkAndReturnAllowedType(Object objectToSerialize){
		Class<?> incomingObjectType = objectToSerialize.getClass();
		Class<?> finalObjectType = null;
		
		if (isSimpleType(incomingObjectType)) {
			finalObjectType = incomingObjectType;
		} else if (incomingObjectType.isArray()) {
			Class<?> baseArrayComponentType = incomingObjectType.getComponentType();
			if (isAllowedInMapOrList(baseArrayComponentType)) {
				finalObjectType = baseArrayComponentType;
			}
		} else if (isComplexType(incomingObjectType)){
			if (objectToSerialize instanceof ArrayList) {
				ArrayList<Object> incomingArrayList = (ArrayList<Object>) objectToSerialize;
				boolean isFinalSerializable = true;
				// Every element must pass isAllowedInMapOrList. A single failure leaves the result
				// null, but the loop still visits the remaining elements.
				for (Object object : incomingArrayList) {
					Class<?> objectTypeInList = object.getClass();
					if (! isAllowedInMapOrList(objectTypeInList)) {
						isFinalSerializable = false;
					}
				}
				if (isFinalSerializable) {
					finalObjectType = ArrayList.class;
				}
			} else if (Map.class.isAssignableFrom(objectToSerialize.getClass())) {
				boolean isFinalSerializable = true;
				Map<Object,Object> incomingObjectMap = (Map<Object, Object>) objectToSerialize;
				// Each key is checked against String and each value against the element rule; any
				// failure rejects the whole map.
				for (Map.Entry<Object,Object> entry : incomingObjectMap.entrySet()) {
					Object key = entry.getKey();
					if (!key.getClass().isAssignableFrom(String.class)) {
						isFinalSerializable = false;
					}
					Object value = entry.getValue();
					Class<?> valueType = value.getClass();
					if (!isAllowedInMapOrList(valueType)) {
						isFinalSerializable = false;
					}
				}
				if (isFinalSerializable) {
					finalObjectType = Map.class;
				}
			} else {
				// Subclasses map to the base data-object class; serializeObject matches either
				// form through isAssignableFrom.
				if (objectToSerialize instanceof IBMDataObject) {
					finalObjectType = IBMDataObject.class;
				} else {				
					finalObjectType = incomingObjectType;
				}
			}
		}
		return finalObjectType;
	}
	
	/**
	 * Converts one non-array value, given the class chosen for it. Simple types and existing JSON
	 * values are returned as they are, known complex types become envelopes, maps become
	 * JSONObjects and lists become JSONArrays. A class that matches no branch raises
	 * IBMDataException.
	 */
	private static Object serializeObject(Object objectToSerialize, Class<?> objectType) throws IBMDataException, JSONException {
		Object finalObject = objectToSerialize;
		
		if (mSimpleTypes.contains(objectType)) {
			// Do nothing
		} else if (Date.class.isAssignableFrom(objectType)) {
			finalObject = getSerializedDate(objectToSerialize);
		} else if (Location.class.isAssignableFrom(objectType)) {
			finalObject = getSerializedLocation(objectToSerialize);
		} else if (Map.class.isAssignableFrom(objectType)) {
			// Each value is serialized as it would be alone, so dates, locations, data objects and
			// files get their __type envelopes, as list elements do below.
			JSONObject jsonObject = new JSONObject();
			for (Map.Entry<String, Object> entry : ((Map<String, Object>) objectToSerialize).entrySet()) {
				jsonObject.put(entry.getKey(), serializeObject(entry.getValue(), entry.getValue().getClass()));
			}
			finalObject = jsonObject;
		} else if (JSONObject.class.isAssignableFrom(objectType) || 
				JSONArray.class.isAssignableFrom(objectType)) {
			// Do nothing
		} else if (ArrayList.class.isAssignableFrom(objectType)) {
			JSONArray jsonArray = new JSONArray();
			ArrayList<Object> incomingArrayList = (ArrayList<Object>)objectToSerialize;
			for (int index = 0; index < incomingArrayList.size(); index++) {
				Object objectInList = incomingArrayList.get(index);
				// Each list element gets the same envelope it would get on its own; simple
				// elements are put unchanged.
				if (Date.class.isAssignableFrom(objectInList.getClass())) {
					jsonArray.put(getSerializedDate(objectInList));
				} else if (Location.class.isAssignableFrom(objectInList.getClass())) {
					jsonArray.put(getSerializedLocation(objectInList));
				} else if (IBMDataObject.class.isAssignableFrom(objectInList.getClass())){
					jsonArray.put(getSerializedIBMDataObject(objectInList));
				} else if (IBMDataFile.class.isAssignableFrom(objectInList.getClass())){
					jsonArray.put(getSerializedIBMFileObject(objectInList));
				} else {
					jsonArray.put(objectInList);
				}
			}
			finalObject = jsonArray;
		} else if (IBMDataObject.class.isAssignableFrom(objectType)) {
			finalObject = getSerializedIBMDataObject(objectToSerialize);
		} else if (IBMDataFile.class.isAssignableFrom(objectType)) {
			finalObject = getSerializedIBMFileObject(objectToSerialize);
		} else {
			throw new IBMDataException("Unable to serialize object to JSON");
		}
		return finalObject;		
	}
	
	/**
	 * Writes a pointer envelope holding the class name and object id. Reading it back yields a
	 * skeletal object, not the full data.
	 */
	private static Object getSerializedIBMDataObject(Object objectToSerialize) throws JSONException{
		JSONObject jsonObject = new JSONObject();
		IBMDataObject ibmDataObject = (IBMDataObject)objectToSerialize;
		jsonObject.putOpt(TYPE_STRING, IBMDATAOBJECT_TYPE_STRING);
		jsonObject.putOpt(IBMDATAOBJECT_CLASSNAME_STRING, ibmDataObject.getClassName());
		// putOpt skips null values, so an object without an id gets no objectId member, and that
		// reads back as an empty id.
		jsonObject.putOpt(IBMDATAOBJECT_ID_STRING, ibmDataObject.getInternal().getObjectId());
		return jsonObject;
	}
	
	private static Object getSerializedIBMFileObject(Object objectToSerialize) throws JSONException{
		JSONObject jsonObject = new JSONObject();
		IBMDataFile ibmDataFile = (IBMDataFile) objectToSerialize;
		jsonObject.putOpt(TYPE_STRING, IBMDATAFILE_TYPE_STRING);
		String identifier = ibmDataFile.getIdentifier();
		jsonObject.putOpt(IBMDATAFILE_IDENTIFIER, identifier);
		return jsonObject;
	}
	
	/**
	 * Writes latitude and then longitude, the order getDeSerializedLocation reads them.
	 */
	private static Object getSerializedLocation(Object objectToSerialize) throws JSONException{
		JSONObject jsonObject = new JSONObject();
		jsonObject.putOpt(TYPE_STRING, LOCATION_TYPE_STRING);
		Location location = (Location) objectToSerialize;
		JSONArray coord = new JSONArray();
		coord.put(location.getLatitude());
		coord.put(location.getLongitude());
		jsonObject.putOpt(LOCATION_COORD, coord);
		// Location time is in epoch milliseconds and is wrapped in a Date so that it shares the
		// date format and envelope.
		jsonObject.putOpt(LOCATION_TIME, getSerializedDate(new Date(location.getTime())));
		// Accuracy, course, speed and altitude are written only when the Location flags them as
		// set; a fix without a bearing has no course key.
		if(location.hasAccuracy()){
			jsonObject.putOpt(LOCATION_ACCURACY, location.getAccuracy());
		}
		if(location.hasBearing()){
			jsonObject.putOpt(LOCATION_BEARING, location.getBearing());
		}
		if(location.hasSpeed()){
			jsonObject.putOpt(LOCATION_SPEED, location.getSpeed());
		}
		if(location.hasAltitude()){
			jsonObject.putOpt(LOCATION_ALTITUDE, location.getAltitude());
		}

		return jsonObject;	
	}
	
	private static Object getSerializedDate(Object objectToSerialize) throws JSONException{
		JSONObject jsonObject = new JSONObject();
		Date date = (Date) objectToSerialize;
		jsonObject.putOpt(TYPE_STRING, DATE_TYPE_STRING);
		jsonObject.putOpt(DATE_VALUE_STRING, mdf_.format(date));
		return jsonObject;	
	}
	
	/**
	 * Dispatches on the component type's canonical name, such as "int" for int[] and
	 * "java.lang.Integer" for Integer[], and fills a JSONArray. Byte arrays are the exception:
	 * they become one base64 envelope rather than a JSON array.
	 */
	private static Object serializeArray(Object objectToSerialize, Class<?> componentType) throws JSONException, IBMDataException {
		JSONArray array = new JSONArray();
		Object returnObject = array;
		
		String className = componentType.getCanonicalName();
		if (String.class.getCanonicalName().equals(className)) {
			for (String str : (String[]) objectToSerialize) {
				array.put(str);
			}
		} else if (Number.class.getCanonicalName().equals(className)){
			int i = 0;
			for (Number number : (Number[]) objectToSerialize) {
				// An indexed put at an index that counts up from zero is the same as appending in
				// order.
				array.put(i++, number);
			}
		} else if (byte.class.getCanonicalName().equals(className)) {
			returnObject = serializeByteArray((byte[]) objectToSerialize);
		} else if (Byte.class.getCanonicalName().equals(className)) {
			returnObject = serializeByteArray(toPrimitiveByteArray((Byte[]) objectToSerialize));
		} else if (char.class.getCanonicalName().equals(className)) {
			for (char ch : (char[]) objectToSerialize) {
				array.put(String.valueOf(ch));
			}
		} else if (Character.class.getCanonicalName().equals(className)) {
			for (Character ch : (Character[]) objectToSerialize) {
				array.put(String.valueOf(ch));
			}
		} else if (float.class.getCanonicalName().equals(className)){
			int i = 0;
			for (float flt : (float[]) objectToSerialize) {
				array.put(i++, flt);
			}
		} else if (Float.class.getCanonicalName().equals(className)){
			int i = 0;
			for (Float fl : (Float[]) objectToSerialize) {
				// Boxed values are unboxed before the put, so a null element in a boxed array
				// throws NullPointerException.
				array.put(i++, fl.floatValue());
			}
		} else if (Double.class.getCanonicalName().equals(className)){
			int i = 0;
			for (Double b : (Double[]) objectToSerialize) {
				array.put(i++, b);
			}
		} else if (double.class.getCanonicalName().equals(className)){
			int i = 0;
			for (double b : (double[]) objectToSerialize) {
				array.put(i++, b);
			}
		} else if (short.class.getCanonicalName().equals(className)){
			int i = 0;
			for (short b : (short[]) objectToSerialize) {
				array.put(i++, b);
			}
		} else if (Short.class.getCanonicalName().equals(className)){
			int i = 0;
			for (Short b : (Short[]) objectToSerialize) {
				array.put(i++, b.intValue());
			}
		} else if (Integer.class.getCanonicalName().equals(className)){
			int i = 0;
			for (int b : (Integer[]) objectToSerialize) {
				array.put(i++, b);
			}
		} else if (int.class.getCanonicalName().equals(className)){
			int i = 0;
			for (int b : (int[]) objectToSerialize) {
				array.put(i++, b);
			}
		} else if (Long.class.getCanonicalName().equals(className)){
			int i = 0;
			for (long b : (Long[]) objectToSerialize) {
				array.put(i++, b);
			}
		} else if (long.class.getCanonicalName().equals(className)){
			int i = 0;
			for (long b : (long[]) objectToSerialize) {
				array.put(i++, b);
			}
		} else if (Boolean.class.getCanonicalName().equals(className)){
			int i = 0;
			for (boolean b : (Boolean[]) objectToSerialize) {
				array.put(i++, b);
			}
		} else if (boolean.class.getCanonicalName().equals(className)){
			int i = 0;
			for (boolean b : (boolean[]) objectToSerialize) {
				array.put(i++, b);
			}
		}else if (Date.class.isAssignableFrom(componentType)) {
			for (Date date : (Date[]) objectToSerialize) {
				array.put(getSerializedDate(date));
			}
		}  else if (Location.class.isAssignableFrom(componentType)) {
			for (Location location : (Location[]) objectToSerialize) {
				array.put(getSerializedLocation(location));
			}
		}else if (IBMDataObject.class.isAssignableFrom(componentType)) {
			for (IBMDataObject ibmDataObject : (IBMDataObject[]) objectToSerialize) {
				array.put(getSerializedIBMDataObject(ibmDataObject));
			}
		} else if (IBMDataFile.class.isAssignableFrom(componentType)) {
			for (IBMDataFile ibmDataFile : (IBMDataFile[]) objectToSerialize) {
				array.put(getSerializedIBMFileObject(ibmDataFile));
			}
		} else {
			throw new IBMDataException("LogError: Unable to serialize Object to JSON: "+objectToSerialize);
		}
		return returnObject;
	}
	
	/**
	 * Encodes with the same URL-safe flag that decoding uses. For bytes {1, 2} the text is "AQI="
	 * with a trailing newline, because NO_WRAP is not set.
	 */
	private static JSONObject serializeByteArray(byte[] byArray) throws JSONException{
		JSONObject object = new JSONObject();
		object.put(TYPE_STRING, BYTE_ARRAY_TYPE_STRING);
		object.put(BASE64_STRING, Base64.encodeToString(byArray, Base64.URL_SAFE));
		return object;
	}
	
	/**
	 * Returns the fields in a LinkedHashMap keyed by name, in the order reflection reports them;
	 * inherited fields are not included.
	 */
	private static LinkedHashMap<String, Field> getDeclaredFields(Object jsonObject){
		LinkedHashMap<String, Field> classFieldInfo = new LinkedHashMap<String, Field>();
		Class<?> objectClass = jsonObject.getClass();
		// Collects the non-static fields declared directly by the object's class, made accessible where possible.
		try{
			Class<?> cls = objectClass;
			Field[] declaredFields = cls.getDeclaredFields();
			for (Field field : declaredFields) {
				int modifier = field.getModifiers();
				if ((modifier & Modifier.STATIC) == 0) {
					if (!field.isAccessible()) {
						try {
							// When this fails, the exception is only logged and the field is still
							// added to the map.
							field.setAccessible(true);
						} catch (Exception se) {
							Log.d(TAG,"getDeclaredFields->Exception: "+se);
						}
					}
					classFieldInfo.put(field.getName(), field);
				}
			}

		}catch(Exception e){
			Log.d(TAG,"getDeclaredFieldsForClass->Exception: "+e);

		}
		return classFieldInfo;
	}
	/**
	 * Unboxes element by element into a new primitive array; a null element throws
	 * NullPointerException.
	 */
	private static byte[] toPrimitiveByteArray(Byte[] wrappedArray){
		byte[] array = new byte[wrappedArray.length];
		for (int i = 0; i < wrappedArray.length; i++) {
			array[i] = wrappedArray[i];
		}
		return array;
	}

}
