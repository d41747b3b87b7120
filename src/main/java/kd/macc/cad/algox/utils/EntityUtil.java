/*
 * Copies values between DynamicObject entities and reads entity metadata. The copy methods match
 * properties by name, can skip keys or rename them, and rebuild entry collections row by row by
 * recursing into copy with the same rules. The five-argument copyProperties walks the target's
 * properties and maps target names to source names. copy walks the source's properties and maps
 * source names to target names.
 */
package kd.macc.cad.algox.utils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EntityUtil {
    private static final Log logger = LogFactory.getLog(EntityUtil.class);
    
    /**
     * 单据数据拷贝
     * @param fromEntityName 
     * @param fromDynamicObject
     * @param toEntityName 
     * @return DynamicObject
     */
    public static DynamicObject copyEntity(String fromEntityName,DynamicObject fromDynamicObject,String toEntityName) {
        // Both entity names must resolve to MainEntityType metadata, or the cast throws.
        MainEntityType fromEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType(fromEntityName);
        MainEntityType toEntityType = (MainEntityType) EntityMetadataCache
                .getDataEntityType(toEntityName);
        DynamicObject toDynamicObject = BusinessDataServiceHelper.newDynamicObject(toEntityName);
 
        Map<String, IDataEntityProperty> fromFieldsMap = fromEntityType.getAllFields();
        Map<String, IDataEntityProperty> toFieldsMap = toEntityType.getAllFields();
        // Every field key known to both entity types is copied. A value the target rejects is
        // logged and skipped, so the remaining fields still copy.
        for (String key : fromFieldsMap.keySet()) {
            if (toFieldsMap.containsKey(key)) {
                try {
                    toDynamicObject.set(key, fromDynamicObject.get(key));
                } catch (Exception e) {
                	logger.error("属性赋值失败", e);
                }
            }
        }
        return toDynamicObject;
    }
 
    public static String getEntityFields(String entityName) {
        StringBuilder fields = new StringBuilder();
        MainEntityType entityType = (MainEntityType) EntityMetadataCache
                .getDataEntityType(entityName);
        Map<String, IDataEntityProperty> fieldsMap = entityType.getFields();
        for (Map.Entry<String, IDataEntityProperty> fieldsMapEntry : fieldsMap.entrySet()) {
            // Takes the text before the first colon of each field property's toString and skips
            // those ending in a colon. The leading comma is stripped below, so two fields give
            // "a,b" and none gives an empty string.
            if (!fieldsMapEntry.getValue().toString().endsWith(":"))
                fields.append(",").append(fieldsMapEntry.getValue().toString().split(":")[0]);
        }
        if (fields.length() > 0)
            return fields.substring(1);
        return fields.toString();
    }
 
    /**
     * Returns the id of the object referenced by property name, or null when nothing is
     * referenced.
     */
    public static Object getDynamicObjectID(DynamicObject data, String name) {
        DynamicObject ob = data.getDynamicObject(name);
        if (ob == null) {
            return null;
        }
        Object id = ob.get("id");
        return id;
    }
    
    /**
     * Returns true for objects that were not loaded from the database.
     */
    public static boolean isNewCreate(DynamicObject data) {
        return !data.getDataEntityState().getFromDatabase();
    }
    /**
     * 属性复值-排除id
     * @param toObj
     * @param fromObj
     */
    public static void copyPropertiesWithOutId(DynamicObject toObj, DynamicObject fromObj){
    	// Delegates with needCopyId false, so the target's id is not overwritten.
    	copyProperties(toObj, fromObj, null, null, false);
    }
    /**
     * 属性复值-排除id,自定排除
     * @param toObj
     * @param fromObj
     * @param ignoreKeys
     */
    public static void copyPropertiesWithOutId(DynamicObject toObj, DynamicObject fromObj, Set<String> ignoreKeys){
    	// The caller's ignoreKeys set gains "id" during this call.
    	copyProperties(toObj, fromObj, ignoreKeys, null, false);
    }
    /**
     * 属性复值
     * @param toObj 被赋值对象
     * @param fromObj 用于复值的对象
     * @param keys 要被赋值属性 
     */
    public static void copyProperties(DynamicObject toObj, DynamicObject fromObj, String... keys) {
        // 为空或长度为0
        if(keys == null || keys.length == 0){
        	return;
        }
		// Copies each named key straight across with no existence check. It does nothing when no
		// keys are given.
		int len = keys.length;
        for (int i = 0; i < len; i++) {
        	toObj.set(keys[i], fromObj.get(keys[i]));
        }
    }
    
	/**
	 * Argument order is source then target, the reverse of the varargs overload. Each map key is a
	 * source property name and its value the target property name.
	 */
	public static void copyProperties(DynamicObject fromObj, DynamicObject toObj, Map propMap){
		Iterator iteator = propMap.keySet().iterator();
		while (iteator.hasNext()){
			String fromProp = iteator.next().toString();
			String toProp = propMap.get(fromProp).toString();
			toObj.set(toProp, fromObj.get(fromProp));
		}
	}
    
    /**
     * 单据体属性复值
     * @param toObj 被赋值对象
     * @param fromObj 用于复值的对象
     * @param ignoreKeys 要被忽略属性 
     * @param convertKeysMap 特殊转换字段 
     * @param needCopyId 是否复值id,true-复值, false-不复值
     */
    public static void copyProperties(DynamicObject toObj, DynamicObject fromObj, Set<String> ignoreKeys,
            Map<String, String> convertKeysMap, boolean needCopyId) {
        // Walks the target's properties. For each one not ignored, the source key is its
        // convertKeysMap value or the same name, and the value is copied only when the source type
        // has that property.
        DataEntityPropertyCollection toPs = toObj.getDataEntityType().getProperties();
        DataEntityPropertyCollection fromPs = fromObj.getDataEntityType().getProperties();
        //fromPs缓存
        Set<String> fromPsSet = new HashSet<>(fromPs.size());
        for(IDataEntityProperty dp : fromPs){
        	fromPsSet.add(dp.getName());
        }
        //ignoreKeys的容错处理
        if (ignoreKeys == null) {
			ignoreKeys = new HashSet<>();
		}
        // Adding "id" here also makes entry rows skip their id when they are copied below.
        if (!needCopyId) {
        	ignoreKeys.add("id");
		}
        
        String toKey = null;
        String fromKey = null;
        
        for (int i = 0, len = toPs.size(); i < len; i++) {
            // 目标实体字段
            // 取出对应的字段名字
            toKey = toPs.get(i).getName();
            if(ignoreKeys.contains(toKey)){
            	continue;
            }
            if(convertKeysMap !=null && convertKeysMap.containsKey(toKey)){
            	fromKey = convertKeysMap.get(toKey);
            }else{
            	fromKey = toKey;
            }

            if(fromPsSet.contains(fromKey)){
    			//获取fromObj中的值
                Object value = fromObj.get(fromKey);
                //判断值是否属于单据体类型
                if (value instanceof DynamicObjectCollection) {
                    // 单据体数据拷贝的目标实体
                    DynamicObjectCollection formEntity = (DynamicObjectCollection) value;
                    // The target entry collection is cleared and refilled with new rows of its own
                    // entry type. Each row is filled by copy with ignoreKeys but without
                    // convertKeysMap. If the target has no collection under that key, the property
                    // is set to null.
                    DynamicObjectCollection toEntity = toObj.getDynamicObjectCollection(toKey);
                    if (toEntity != null) {
                        toEntity.clear();
                        DynamicObjectType entityType = toEntity.getDynamicObjectType();
                        for (DynamicObject baseEntry : formEntity) {
                            DynamicObject newEntry = new DynamicObject(entityType);
                            // 按忽略属性拷贝分录
                            copy(baseEntry, newEntry ,ignoreKeys);
                            toEntity.add(newEntry);
                        }
                    }
                    // 单据体赋值
                    toObj.set(toKey, toEntity);
                } else {
                	// Non-collection values, including referenced objects, are assigned as they
                	// are.
                	toObj.set(toKey, value);
                }
            }
            
        }
    }
    
    /**
     * 属性复值
     * @param fromObj
     * @param toObj
     */
    public static void copy(DynamicObject fromObj, DynamicObject toObj) {
		// Copies every property both objects share, with no skips or renames.
		copy(fromObj, toObj, null,null);
	}
    /**
     * 属性复值
     * @param fromObj
     * @param toObj
     * @param ignoreKeys
     */
    public static void copy(DynamicObject fromObj, DynamicObject toObj, Set<String> ignoreKeys) {
    	copy(fromObj, toObj, ignoreKeys, null);
    }
    
    /**
     * 属性复值
     * @param fromObj 用于复值的对象
     * @param toObj 被赋值对象
     * @param transKeyMap 特殊转换字段，fromField/toField
     */
    public static void copy(DynamicObject fromObj, DynamicObject toObj, Map<String, String> transKeyMap) {
    	// transKeyMap keys are source property names, and its values are target names.
    	copy(fromObj, toObj, null, transKeyMap);
    }
    /**
     * 属性复值
     * @param fromObj 用于复值的对象
     * @param toObj 被赋值对象
     * @param ignoreKeys 要被忽略属性
     * @param transKeyMap 特殊转换字段，fromField/toField
     */
	public static void copy(DynamicObject fromObj, DynamicObject toObj, Set<String> ignoreKeys,
			Map<String, String> transKeyMap) {
		// Returns without copying when either object is null or either type has no properties.
		if (fromObj == null || toObj == null) {
			return;
		}
		DataEntityPropertyCollection fromPros = fromObj.getDataEntityType().getProperties();
		if (fromPros == null || fromPros.size() == 0) {
			return;
		}
		DataEntityPropertyCollection toPros = toObj.getDataEntityType().getProperties();
		if (toPros == null || toPros.size() == 0) {
			return;
		}
		// fromPs缓存
		HashSet<String> fromPsSet = new HashSet<>(fromPros.size());
		for (IDataEntityProperty pro : fromPros) {
			// The sets hold lower-cased names, and the lookups below lower-case names before the
			// check.
			fromPsSet.add(String.valueOf(pro.getName()).toLowerCase());
		}
		HashSet<String> toPsSet = new HashSet<>(fromPros.size());
		for (IDataEntityProperty pro : toPros) {
			toPsSet.add(String.valueOf(pro.getName()).toLowerCase());
		}
		// Holds the target's primary key name, or "" when the type has none. The matching property
		// is cleared rather than copied.
		ISimpleProperty primaryKeyObj = toObj.getDataEntityType().getPrimaryKey();
		String primaryKey = "";
		if (primaryKeyObj != null) {
			primaryKey = primaryKeyObj.getName();
		}
		String fromProName;
		String toProName;
		for (IDataEntityProperty pro : fromPros) {
			// 取出对应的字段名字
			fromProName = pro.getName();
			toProName = fromProName;
			// A rename takes priority: ignoreKeys is checked only for properties without a
			// mapping. Example: with transKeyMap {"qty": "baseqty"} and ignoreKeys {"qty"}, the
			// source qty is still written to baseqty.
			if (transKeyMap != null && transKeyMap.containsKey(fromProName)) {
				toProName = transKeyMap.get(fromProName);
			} else if (ignoreKeys != null && ignoreKeys.contains(toProName)) {
				continue;
			}
			// Presence checks here ignore case, while get and set below use the names as written.
			if (fromPsSet.contains(String.valueOf(fromProName).toLowerCase())
					&& toPsSet.contains(String.valueOf(toProName).toLowerCase())) {
				// The target's primary key is set to null, so a copied row takes no id from the
				// source.
				if (toProName.equals(primaryKey)) {
					toObj.set(toProName, null);
					continue;
				}
				// 获取fromObj中的值
				Object value = fromObj.get(fromProName);
				// 判断值是否属于单据体类型
				if (value instanceof DynamicObjectCollection) {
					// 单据体数据拷贝的目标实体
					DynamicObjectCollection formEntity = (DynamicObjectCollection) value;
					// Entries are copied recursively into new rows of the target entry type, using
					// the same ignoreKeys and transKeyMap, after the target collection is cleared.
					// A missing target collection sets the property to null.
					DynamicObjectCollection toEntity = toObj.getDynamicObjectCollection(toProName);
					if (toEntity != null) {
						toEntity.clear();
						DynamicObjectType entityType = toEntity.getDynamicObjectType();
						for (DynamicObject baseEntry : formEntity) {
							DynamicObject newEntry = new DynamicObject(entityType);
							// ignoreKeys 忽略属性 , transKeyMap 特殊转换字段fromField/toField
							copy(baseEntry, newEntry, ignoreKeys, transKeyMap);
							toEntity.add(newEntry);
						}
					}
					toObj.set(toProName, toEntity);
				} else {
					toObj.set(toProName, value);
				}
			}
		}
	}
}
