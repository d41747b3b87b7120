/*
 * Describes a material with its version, auxiliary property, configuration code, track number, lot
 * and project, plus flags for production, outsourcing and pricing. Identity rests on a key column
 * string that is built lazily: getKeycol builds it through CalcKeyHelper from the id fields the
 * first time it is read while empty. The toString, hashCode and equals methods all go through that
 * key. Because the key is cached, changing an id field after the key exists leaves equality and
 * hash unchanged until setKeycol() is called again.
 */
package kd.macc.cad.algox.Data;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.helper.CalcKeyHelper;

public class Material implements Serializable {
    private static final long serialVersionUID = 1L;

    private long materialId = 0L; //物料id
    private long materialVer = 0L; //物料版本id
    private long materialAuxPropId = 0L; //物料辅助属性id
    private long configuredcode = 0L; //配置编码id
    private long tracknumber =0L; //跟踪号
    /**
     * Defaults to a single space rather than null and always goes into the key column.
     */
    private String lot = " "; //批次
    private long project = 0L; //项目id


    private boolean enableproduct = false;//生产物料
    private boolean enableoutsource = false;
    /**
     * Together with isAffectPrice, decides whether the auxiliary property is part of the key
     * column.
     */
    private boolean isuseauxpty = false;
    private boolean isenablematerialversion = false;

    //物料变体是否影响价格校验
    private boolean isAffectPrice = false;//物料变体是否影响价格
    //结转采购入库价格
    private boolean isPurPrice = false;
    //物料属性
    private String materialAttr;

    /**
     * Extra values carried along with the material; they are not part of the key or of equality.
     */
    private Map<String,Object> extValueMap = Maps.newHashMap();
    /**
     * Empty means the key has not been built yet; getKeycol fills it on first read.
     */
    private String keycol = "";

    public long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(long materialId) {
        this.materialId = materialId;
    }

    public long getMaterialVer() {
        return materialVer;
    }

    public void setMaterialVer(long materialVer) {
        this.materialVer = materialVer;
    }

    public long getMaterialAuxPropId() {
        return materialAuxPropId;
    }

    public void setMaterialAuxPropId(long materialAuxPropId) {
        this.materialAuxPropId = materialAuxPropId;
    }

    public boolean isEnableproduct() {
        return enableproduct;
    }

    public void setEnableproduct(boolean enableproduct) {
        this.enableproduct = enableproduct;
    }

    public boolean isEnableoutsource() {
        return enableoutsource;
    }

    public void setEnableoutsource(boolean enableoutsource) {
        this.enableoutsource = enableoutsource;
    }

    public boolean isIsuseauxpty() {
        return isuseauxpty;
    }

    public void setIsuseauxpty(boolean isuseauxpty) {
        this.isuseauxpty = isuseauxpty;
    }

    public boolean isIsenablematerialversion() {
        return isenablematerialversion;
    }

    public void setIsenablematerialversion(boolean isenablematerialversion) {
        this.isenablematerialversion = isenablematerialversion;
    }

    public long getConfiguredcode() {
        return configuredcode;
    }

    public void setConfiguredcode(long configuredcode) {
        this.configuredcode = configuredcode;
    }

    public long getTracknumber() {
        return tracknumber;
    }

    public void setTracknumber(long tracknumber) {
        this.tracknumber = tracknumber;
    }

    public String getLot() {
        return lot;
    }

    public void setLot(String lot) {
        this.lot = lot;
    }

    public long getProject() {
        return project;
    }

    public void setProject(long project) {
        this.project = project;
    }

	public boolean isPurPrice() {
		return isPurPrice;
	}

	public void setPurPrice(boolean purPrice) {
		isPurPrice = purPrice;
	}

    public String getMaterialAttr() {
        return materialAttr;
    }

    public void setMaterialAttr(String materialAttr) {
        this.materialAttr = materialAttr;
    }


	public boolean isAffectPrice() {
		return isAffectPrice;
	}

	public void setAffectPrice(boolean affectPrice) {
		isAffectPrice = affectPrice;
	}

    public String getKeycol() {
	    // Lazy build: ids and the two auxiliary-property flags must be set before the first read,
	    // because later changes are not picked up.
	    if (CadEmptyUtils.isEmpty(keycol)) {
            this.setKeycol();
        }
        return keycol;
    }

    /**
     * 设置该对象的唯一键
     */
    public void setKeycol() {
        // The auxiliary property joins the key only when both isuseauxpty and isAffectPrice are
        // true. For example, two materials that differ only by auxiliary property get the same
        // key, and so are equal, when either flag is false.
        Map<String,Object> keycolMap = new HashMap<>(16);
        keycolMap.put("material", this.getMaterialId());
        keycolMap.put("matvers", this.getMaterialVer());
        keycolMap.put("project", this.getProject());
        keycolMap.put("tracknumber", this.getTracknumber());
        keycolMap.put("configuredcode", this.getConfiguredcode());
        keycolMap.put("lot", this.getLot());
        if (this.isuseauxpty && this.isAffectPrice){
            keycolMap.put("auxproperty", this.getMaterialAuxPropId());
        }
        this.keycol = CalcKeyHelper.getCalcKey(keycolMap,new ArrayList<>(),true).getKeycol();
    }

    /**
     * Overrides the cached key directly; setting it empty makes the next getKeycol rebuild it from
     * the fields.
     */
    public void setKeycol(String keycol) {
        this.keycol = keycol;
    }

    @Override
    public String toString() {
        return this.getEqualsCondition();
    }

    @Override
    public int hashCode() {
        // Hashes the same key column string that equals compares, so equal materials hash alike.
        return this.toString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also accepts subclasses; materials with matching key columns are equal
        // whatever their production, outsourcing or price flags.
        if (!(obj instanceof Material)) {
            return false;
        }

        Material mOther = (Material) obj;
        return this.toString().equals(mOther.toString());
    }

    public String getEqualsCondition() {
        return this.getKeycol();
    }

    public Map<String, Object> getExtValueMap() {
        return extValueMap;
    }

    public void setExtValueMap(Map<String, Object> extValueMap) {
        this.extValueMap = extValueMap;
    }
}
