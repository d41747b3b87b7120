/*
 * Base of every check action: CalcCheckHelper creates it by class name and sets the shared
 * context, then execute runs doCheck.
 */
package kd.macc.cad.common.check;

/**
 * 合法性检查动作。实现类由 CalcCheckHelper 按检查任务配置中的类名创建
 */
public abstract class AbstractCalcCheckAction {

    private CalcCheckContext context;

    public CalcCheckContext getContext() {
        return context;
    }

    void setContext(CalcCheckContext context) {
        this.context = context;
    }

    /**
     * 执行检查
     */
    public void execute() {
        doCheck();
    }

    protected abstract void doCheck();
}
