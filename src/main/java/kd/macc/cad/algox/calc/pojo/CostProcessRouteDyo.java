/*
 * Models a cost process route as a serializable tree. The header holds ids, organisations, number,
 * name, version, material, auxiliary property, keycol and two flags, plus two row lists. entryRows
 * holds sequence rows, and processEntryRows holds operation rows, each of which owns its own list
 * of ActEntryRow activity rows. The addNew methods append a fresh row and return it for the caller
 * to fill, so rows appear in the order those calls were made.
 */
package kd.macc.cad.algox.calc.pojo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class CostProcessRouteDyo implements Serializable {

    private static final long serialVersionUID = 6179003215520220907L;

    // 单据头：主键
    private Long id;
    /**
     * id has no initializer and reads null until set, whereas processRouteId and the other Long
     * header fields start at 0L. No setter in this file filters null, so any of these can be set
     * back to null.
     */
    private Long processRouteId = 0L;

    private Long createOrg = 0L;
    private Long manuOrg = 0L;
    
    private String number;
    private String name;
    private Long version = 0L;
    private Long material = 0L;
    private Long auxpty = 0L;

    private String keycol = "";

    /**
     * mainProcess and includePrepareTime both start true and stay true unless a caller sets them
     * otherwise.
     */
    private Boolean mainProcess = true;

    private Boolean includePrepareTime = true;

    /**
     * The 10 is only the initial capacity of the backing array. The lists start empty and grow as
     * rows are added.
     */
    private List<EntryRow> entryRows = new ArrayList<>(10);

    private List<processEntryRow> processEntryRows = new ArrayList<>(10);

    public CostProcessRouteDyo() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getProcessRouteId() {
        return processRouteId;
    }

    public void setProcessRouteId(Long processRouteId) {
        this.processRouteId = processRouteId;
    }

    public Long getCreateOrg() {
        return createOrg;
    }

    public void setCreateOrg(Long createOrg) {
        this.createOrg = createOrg;
    }

    public Long getManuOrg() {
        return manuOrg;
    }

    public void setManuOrg(Long manuOrg) {
        this.manuOrg = manuOrg;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public Long getMaterial() {
        return material;
    }

    public void setMaterial(Long material) {
        this.material = material;
    }

    public Long getAuxpty() {
        return auxpty;
    }

    public void setAuxpty(Long auxpty) {
        this.auxpty = auxpty;
    }

    public Boolean getMainProcess() {
        return mainProcess;
    }

    public void setMainProcess(Boolean mainProcess) {
        this.mainProcess = mainProcess;
    }

    /**
     * Returns the live list, not a copy. There is no setter, so rows are added, removed or
     * reordered on this list directly, and the changes show in the route.
     */
    public List<EntryRow> getEntryRows() {
        return entryRows;
    }

    public Boolean getIncludePrepareTime() {
        return includePrepareTime;
    }

    public void setIncludePrepareTime(Boolean includePrepareTime) {
        this.includePrepareTime = includePrepareTime;
    }

    public List<processEntryRow> getProcessEntryRows() {
        return processEntryRows;
    }

    public String getKeycol() {
        return keycol;
    }

    public void setKeycol(String keycol) {
        this.keycol = keycol;
    }

    /**
     * Creates an empty EntryRow, appends it to the end of entryRows and returns that same
     * instance. Setters called on the result therefore change the stored row.
     */
    public EntryRow addNewEntryRow() {
        EntryRow entryRow = new EntryRow();
        this.entryRows.add(entryRow);
        return entryRow;
    }

    public processEntryRow addNewProcessEntryRow() {
        processEntryRow processEntryRow = new processEntryRow();
        this.processEntryRows.add(processEntryRow);
        return processEntryRow;
    }

    /**
     * EntryRow, processEntryRow and ActEntryRow declare no serialVersionUID, so the JVM derives
     * one from each class's members. Any change to those members makes earlier serialized forms
     * unreadable.
     */
    public static class EntryRow implements Serializable {
        private String processSeq;
        private String processseqtype;

        public EntryRow() {
        }

        public String getProcessSeq() {
            return processSeq;
        }

        public void setProcessSeq(String processSeq) {
            this.processSeq = processSeq;
        }

        public String getProcessseqtype() {
            return processseqtype;
        }

        public void setProcessseqtype(String processseqtype) {
            this.processseqtype = processseqtype;
        }

    }

    public static class processEntryRow implements Serializable {
        /**
         * parent is held as a String. oprSourceEntryId starts as an empty string, while
         * operationNo, operationDesc and machiningType start null.
         */
        private String parent;
        private String operationNo;
        /**
         * baseBatchQty starts at ZERO, and operation, workCenterId and productionOrg start at 0L,
         * so an operation row that is never filled reads zeros rather than null.
         */
        private BigDecimal baseBatchQty = BigDecimal.ZERO;
        private Long operation = 0L;
        private String operationDesc;
        private String machiningType;
        private Long workCenterId = 0L;
        private Long productionOrg = 0L;
        private String oprSourceEntryId="";

        private List<ActEntryRow> actEntryRows = new ArrayList<>(10);

        public processEntryRow() {
        }

        public String getParent() { return parent; }

        public void setParent(String parent) {
            this.parent = parent;
        }

        public String getOperationNo() {
            return operationNo;
        }

        public void setOperationNo(String operationNo) {
            this.operationNo = operationNo;
        }

        public BigDecimal getBaseBatchQty() {
            return baseBatchQty;
        }

        public void setBaseBatchQty(BigDecimal baseBatchQty) {
            this.baseBatchQty = baseBatchQty;
        }

        public Long getOperation() {
            return operation;
        }

        public void setOperation(Long operation) {
            this.operation = operation;
        }

        /**
         * Like the route's own lists, this returns the live list, so changes made through it alter
         * this operation's activities directly.
         */
        public List<ActEntryRow> getActEntryRows() {
            return actEntryRows;
        }

        public String getMachiningType() {
            return machiningType;
        }

        public void setMachiningType(String machiningType) {
            this.machiningType = machiningType;
        }

        public Long getWorkCenterId() {
            return workCenterId;
        }

        public void setWorkCenterId(Long workCenterId) {
            this.workCenterId = workCenterId;
        }

        public Long getProductionOrg() {
            return productionOrg;
        }

        public void setProductionOrg(Long productionOrg) {
            this.productionOrg = productionOrg;
        }

        public String getOperationDesc() {
            return operationDesc;
        }

        public void setOperationDesc(String operationDesc) {
            this.operationDesc = operationDesc;
        }

        public String getOprSourceEntryId() {
            return oprSourceEntryId;
        }

        public void setOprSourceEntryId(String oprSourceEntryId) {
            this.oprSourceEntryId = oprSourceEntryId;
        }

        /**
         * Works like addNewEntryRow but appends to this operation's own actEntryRows. An activity
         * created this way belongs to the operation it was created from, and only to that
         * operation.
         */
        public ActEntryRow addNewActEntryRow() {
            ActEntryRow actEntryRow = new ActEntryRow();
            this.actEntryRows.add(actEntryRow);
            return actEntryRow;
        }

        /**
         * As a static nested class, ActEntryRow keeps no reference to its operation. Its only link
         * to an operation is its place in that operation's actEntryRows.
         */
        public static class ActEntryRow implements Serializable {
            private String processStage;
            /**
             * activity, activityUnit and actResource start at 0L and baseQty at ZERO. None of the
             * setters guards against null, so these defaults last only until a null is stored.
             */
            private Long activity = 0L;
            private Long activityUnit = 0L;
            private BigDecimal baseQty = BigDecimal.ZERO;
            private Long actResource = 0L;

            public ActEntryRow() {
            }

            public String getProcessStage() {
                return processStage;
            }

            public void setProcessStage(String processStage) {
                this.processStage = processStage;
            }

            public Long getActivity() {
                return activity;
            }

            public void setActivity(Long activity) {
                this.activity = activity;
            }

            public Long getActivityUnit() {
                return activityUnit;
            }

            public void setActivityUnit(Long activityUnit) {
                this.activityUnit = activityUnit;
            }

            public BigDecimal getBaseQty() {
                return baseQty;
            }

            public void setBaseQty(BigDecimal baseQty) {
                this.baseQty = baseQty;
            }

            public Long getActResource() {
                return actResource;
            }

            public void setActResource(Long actResource) {
                this.actResource = actResource;
            }
        }
    }
}
