package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.*;
import java.util.concurrent.TimeUnit;
import kd.bos.algo.*;
import kd.bos.algo.dataset.*;
import kd.bos.algo.input.*;
import kd.bos.algo.output.*;
import kd.bos.algo.util.bitset.*;
import kd.bos.algox.*;
import kd.bos.cache.*;
import kd.bos.context.*;
import kd.bos.dataentity.*;
import kd.bos.dataentity.metadata.*;
import kd.bos.dataentity.metadata.clr.*;
import kd.bos.dataentity.metadata.dynamicobject.*;
import kd.bos.dataentity.resource.*;
import kd.bos.dataentity.serialization.*;
import kd.bos.dataentity.utils.*;
import kd.bos.db.*;
import kd.bos.db.tx.*;
import kd.bos.entity.*;
import kd.bos.entity.filter.*;
import kd.bos.entity.property.*;
import kd.bos.exception.*;
import kd.bos.form.operate.*;
import kd.bos.id.*;
import kd.bos.logging.*;
import kd.bos.mvc.cache.*;
import kd.bos.org.model.*;
import kd.bos.orm.query.*;
import kd.bos.permission.api.*;
import kd.bos.servicehelper.*;
import kd.bos.servicehelper.basedata.*;
import kd.bos.servicehelper.coderule.*;
import kd.bos.servicehelper.operation.*;
import kd.bos.servicehelper.org.*;
import kd.bos.servicehelper.parameter.*;
import kd.bos.servicehelper.permission.*;
import kd.bos.util.*;
import kd.bos.xdb.hint.*;

/** Stand-in for the host platform's {@code kd.bos.dataentity.entity.DynamicObject}. */
public class DynamicObject implements Serializable {
    public DynamicObject(DynamicObjectType arg0) {
        throw new UnsupportedOperationException("DynamicObject.<init>");
    }
    public BigDecimal getBigDecimal(String arg0) {
        throw new UnsupportedOperationException("DynamicObject.getBigDecimal");
    }
    public Date getDate(String arg0) {
        throw new UnsupportedOperationException("DynamicObject.getDate");
    }
    public Object get(String arg0) {
        throw new UnsupportedOperationException("DynamicObject.get");
    }
    public Object getPkValue() {
        throw new UnsupportedOperationException("DynamicObject.getPkValue");
    }
    public String getString(String arg0) {
        throw new UnsupportedOperationException("DynamicObject.getString");
    }
    public boolean containsProperty(String arg0) {
        throw new UnsupportedOperationException("DynamicObject.containsProperty");
    }
    public boolean getBoolean(String arg0) {
        throw new UnsupportedOperationException("DynamicObject.getBoolean");
    }
    public int getInt(String arg0) {
        throw new UnsupportedOperationException("DynamicObject.getInt");
    }
    public DataEntityState getDataEntityState() {
        throw new UnsupportedOperationException("DynamicObject.getDataEntityState");
    }
    public DynamicObject getDynamicObject(String arg0) {
        throw new UnsupportedOperationException("DynamicObject.getDynamicObject");
    }
    public DynamicObjectCollection getDynamicObjectCollection(String arg0) {
        throw new UnsupportedOperationException("DynamicObject.getDynamicObjectCollection");
    }
    public LocaleString getLocaleString(String arg0) {
        throw new UnsupportedOperationException("DynamicObject.getLocaleString");
    }
    public DynamicObjectType getDataEntityType() {
        throw new UnsupportedOperationException("DynamicObject.getDataEntityType");
    }
    public long getLong(String arg0) {
        throw new UnsupportedOperationException("DynamicObject.getLong");
    }
    public void set(String arg0, Object arg1) {
        throw new UnsupportedOperationException("DynamicObject.set");
    }
}
