package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.*;
import java.util.concurrent.TimeUnit;
import kd.bos.algo.dataset.*;
import kd.bos.algo.input.*;
import kd.bos.algo.output.*;
import kd.bos.algo.util.bitset.*;
import kd.bos.algox.*;
import kd.bos.cache.*;
import kd.bos.context.*;
import kd.bos.dataentity.*;
import kd.bos.dataentity.entity.*;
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

/** Stand-in for the host platform's {@code kd.bos.algo.RowMeta}. */
public class RowMeta implements Serializable {
    public RowMeta(Field[] arg0) {
        throw new UnsupportedOperationException("RowMeta.<init>");
    }
    public String[] getFieldNames() {
        throw new UnsupportedOperationException("RowMeta.getFieldNames");
    }
    public int getFieldCount() {
        throw new UnsupportedOperationException("RowMeta.getFieldCount");
    }
    public int getFieldIndex(String arg0) {
        throw new UnsupportedOperationException("RowMeta.getFieldIndex");
    }
    public int getFieldIndex(String arg0, boolean arg1) {
        throw new UnsupportedOperationException("RowMeta.getFieldIndex");
    }
    public DataType getDataType(int arg0) {
        throw new UnsupportedOperationException("RowMeta.getDataType");
    }
    public Field[] getFields() {
        throw new UnsupportedOperationException("RowMeta.getFields");
    }
}
