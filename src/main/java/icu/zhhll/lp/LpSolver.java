/*
 * Collects variables and linear constraints into two ojalgo ExpressionsBasedModel instances and
 * hands both to an LPStrategy. Every variable goes into both models and gets the next index,
 * recorded in nameIndex and indexName. Constraints go into model, and into baseModel as well when
 * added as base. All weighted (valid) variables must be added before any zero-weight (invalid)
 * one. solve needs variables and constraints first; it then sets the sense on both models, logs
 * the constraints, and lets the strategy pre-validate and solve.
 */
package icu.zhhll.lp;

import icu.zhhll.lp.strategy.LPStrategy;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.ojalgo.optimisation.Expression;
import org.ojalgo.optimisation.ExpressionsBasedModel;
import org.ojalgo.optimisation.ModelWrapper;
import org.ojalgo.optimisation.Optimisation;
import org.ojalgo.optimisation.Variable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LpSolver {
    private static final Logger LOGGER = LoggerFactory.getLogger("lp");
    /**
     * Prefix used by the overloads that take none; with the shared counter it yields names such as
     * exp0 and exp1.
     */
    private static final String DEFAULT_EXP_NAME = "exp";
    /**
     * 规划模型
     */
    private final ExpressionsBasedModel model;
    /**
     * 基础规划模型
     */
    private final ExpressionsBasedModel baseModel;

    /**
     * 变量名称索引映射
     */
    private final Map<String, Integer> nameIndex = new HashMap<>();

    /**
     * 变量索引名称映射
     */
    private final Map<Integer, String> indexName = new HashMap<>();

    /**
     * 有效变量名称索引映射
     */
    private final Map<String, Integer> validNameIndex = new HashMap<>();

    /**
     * 无效变量名称索引映射
     */
    private final Map<String, Integer> inValidNameIndex = new HashMap<>();

    /**
     * 当前规划方案名称
     */
    private final String lpName;

    /**
     * 规划的条件集合
     */
    private final Map<String, Map<String, LpExpression>> lpExpressionMap = new LinkedHashMap<>();

    /**
     * 规划策略
     */
    private final LPStrategy lpStrategy;

    /**
     * 表达式数量
     */
    private int expCount = 0;

    /**
     * 当前已有参数的数量
     */
    private int curVarIndex = 0;

    /**
     * 无效变量数量
     */
    private int inValidCount = 0;

    /**
     * 有效变量数量
     */
    private int validCount = 0;

    public LpSolver(String lpName, LPStrategy lpStrategy) {
        model = new ExpressionsBasedModel();
        baseModel = new ExpressionsBasedModel();
        this.lpStrategy = lpStrategy;
        this.lpName = lpName;
    }

    public String getLpName() {
        return lpName;
    }

    /**
     * Returns the models themselves, which the strategy reads and solves through this solver.
     */
    public ExpressionsBasedModel getModel() {
        return model;
    }

    public ExpressionsBasedModel getBaseModel() {
        return baseModel;
    }

    public int getExpCount() {
        return expCount;
    }

    public int getCurVarIndex() {
        return curVarIndex;
    }

    public Map<String, Integer> getNameIndex() {
        return nameIndex;
    }

    public Map<Integer, String> getIndexName() {
        return indexName;
    }

    public Map<String, Integer> getValidNameIndex() {
        return validNameIndex;
    }

    public Map<String, Integer> getInValidNameIndex() {
        return inValidNameIndex;
    }

    public Map<String, Map<String, LpExpression>> getLpExpressionMap() {
        return lpExpressionMap;
    }

    public LPStrategy getLpStrategy() {
        return lpStrategy;
    }

    public int getInValidCount() {
        return inValidCount;
    }

    public int getValidCount() {
        return validCount;
    }

    /**
     * 添加一个有效的规划函数变量参数
     *
     * @param name   变量名称
     * @param weight 权重
     */
    public void addValidVariable(String name, double weight) {
        // Makes a continuous variable with the given objective weight; no bounds are set here.
        Variable variable = createVariable(name, VarType.NONE);
        variable.weight(weight);
        addValidVariable(name, variable);
    }

    /**
     * 添加一个有效的规划函数变量参数
     *
     * @param name   变量名称
     * @param weight 权重
     * @param type   变量类型 {@link VarType}
     */
    public void addValidVariable(String name, double weight, VarType type) {
        Variable variable = createVariable(name, type);
        variable.weight(weight);
        addValidVariable(name, variable);
    }

    /**
     * 添加一个无效的规划函数变量参数
     *
     * @param name 变量名称
     * @param type 变量类型 {@link VarType}
     */
    public void addInValidVariable(String name, VarType type, long upperLimit, long lowerLimit) {
        // Weight 0 keeps the variable out of the objective. Note that the bound arguments come
        // upper first, then lower.
        Variable variable = createVariable(name, type);
        variable.weight(0L);
        variable.lower(lowerLimit);
        variable.upper(upperLimit);
        addVariable(name, variable, false);
    }

    /**
     * 添加一个无效的规划函数变量参数
     *
     * @param name 变量名称
     * @param type 变量类型 {@link VarType}
     */
    public void addInValidVariable(String name, VarType type) {
        Variable variable = createVariable(name, type);
        variable.weight(0L);
        addVariable(name, variable, false);
    }


    /**
     * 添加一个有效的规划函数变量参数
     *
     * @param name       变量名称
     * @param weight     权重
     * @param type       变量类型 {@link VarType}
     * @param upperLimit 上界
     * @param lowerLimit 下界
     */
    public void addValidVariable(String name, double weight, VarType type, long upperLimit, long lowerLimit) {
        // Sets both bounds before registering; upperLimit is the first of the two arguments.
        Variable variable = createVariable(name, type);
        variable.weight(weight);
        variable.lower(lowerLimit);
        variable.upper(upperLimit);
        addValidVariable(name, variable);
    }

    /**
     * 添加一个有效的规划函数变量参数
     *
     * @param name       变量名称
     * @param weight     权重
     * @param type       变量类型 {@link VarType}
     * @param lowerLimit 下界
     */
    public void addValidVariable(String name, double weight, VarType type, long lowerLimit) {
        // Sets only a lower bound, for example 0 for a nonnegative quantity.
        Variable variable = createVariable(name, type);
        variable.weight(weight);
        variable.lower(lowerLimit);
        addValidVariable(name, variable);
    }

    /**
     * 创建变量
     *
     * @param name 变量名称
     * @param type 变量类型
     * @return org.ojalgo.optimisation.Variable
     */
    private Variable createVariable(String name, VarType type) {
        final Variable variable;
        // 变量
        if (type == VarType.BIN) {
            variable = Variable.makeBinary(name);
        } else if (type == VarType.INT) {
            variable = Variable.makeInteger(name);
        } else {
            variable = Variable.make(name);
        }
        return variable;
    }

    /**
     * 添加有效的变量
     *
     * @param name     变量名称
     * @param variable 变量
     */
    private void addValidVariable(String name, Variable variable) {
        addVariable(name, variable, true);
    }


    /**
     * 添加变量
     *
     * @param name     变量名称
     * @param variable 变量
     * @param isValid  是否为有效变量
     */
    private void addVariable(String name, Variable variable, boolean isValid) {
        // The ordering check runs before any counter or model changes, so a rejected valid
        // variable leaves nothing behind. Each variable is added to both models in the same order,
        // so its index here matches its position in either model's variable list, which
        // Expression.set(index, ...) relies on.
        if (isValid) {
            if (inValidCount != 0) {
                throw new LpParamException("有效参数应该在无效参数之前设置");
            }
            validCount++;
        } else {
            inValidCount++;
        }
        model.addVariable(variable);
        baseModel.addVariable(variable);
        indexName.put(curVarIndex, name);
        // Reusing a name points nameIndex at the newer index, while indexName keeps both entries.
        nameIndex.put(name, curVarIndex++);
    }

    /**
     * 添加规划表达式
     *
     * @param namePre       名称前缀
     * @param lpExpression  规划表达式
     */
    public void addExpression(String namePre, LpExpression lpExpression) {
        addExpression(namePre, lpExpression, false);
    }

    /**
     * 添加规划表达式
     *
     * @param namePre       名称前缀
     * @param lpExpression  规划表达式
     * @param base          是否为添加到基础规划表达式
     */
    public void addExpression(String namePre, LpExpression lpExpression, boolean base) {
        List<LpParam> params = lpExpression.getParams();
        // A null or empty parameter list is rejected before either model is touched.
        if (params == null || params.size() == 0) {
            throw new LpParamException("表达式错误，没有参数列表");
        }
        // 添加表达式
        if (base) {
            // With base set, the same constraint is added under the same name, first to baseModel
            // and then to model.
            final Expression baseExpression = baseModel.addExpression(namePre + expCount);
            for (LpParam lpParam : params) {
                if (StringUtils.isBlank(lpParam.getVarName()) && lpParam.getVarIndex() == null) {
                    throw new LpParamException("参数不能为空");
                }
                final int index;
                // A set index takes precedence; otherwise the name is looked up. An unknown name
                // makes nameIndex.get return null, which throws NullPointerException when unboxed
                // to int.
                if(lpParam.getVarIndex() == null){
                    index = nameIndex.get(lpParam.getVarName());
                } else{
                    index = lpParam.getVarIndex();
                }
                baseExpression.set(index, lpParam.getWeight());
            }

            // GT becomes a lower bound and LT an upper bound; EQ, or a null sign, fixes the
            // expression at val. For example, 2·x + 3·y with LT and 10 becomes 2x + 3y ≤ 10.
            if (lpExpression.getSign() == LpExpression.Sign.GT) {
                baseExpression.lower(lpExpression.getVal());
            } else if (lpExpression.getSign() == LpExpression.Sign.LT) {
                baseExpression.upper(lpExpression.getVal());
            } else {
                baseExpression.level(lpExpression.getVal());
            }

            final Expression expression = model.addExpression(namePre + expCount);
            for (LpParam lpParam : params) {
                if (StringUtils.isBlank(lpParam.getVarName()) && lpParam.getVarIndex() == null) {
                    throw new LpParamException("参数不能为空");
                }
                final int index;
                if(lpParam.getVarIndex() == null){
                    index = nameIndex.get(lpParam.getVarName());
                } else{
                    index = lpParam.getVarIndex();
                }
                expression.set(index, lpParam.getWeight());
            }
            if (lpExpression.getSign() == LpExpression.Sign.GT) {
                expression.lower(lpExpression.getVal());
            } else if (lpExpression.getSign() == LpExpression.Sign.LT) {
                expression.upper(lpExpression.getVal());
            } else {
                expression.level(lpExpression.getVal());
            }

        } else {
            // Without base the constraint goes to model only, so baseModel holds just the base
            // subset.
            final Expression expression = model.addExpression(namePre + expCount);
            for (LpParam lpParam : params) {
                if (StringUtils.isBlank(lpParam.getVarName()) && lpParam.getVarIndex() == null) {
                    throw new LpParamException("参数不能为空");
                }
                final int index;
                if(lpParam.getVarIndex() == null){
                    index = nameIndex.get(lpParam.getVarName());
                } else{
                    index = lpParam.getVarIndex();
                }
                expression.set(index, lpParam.getWeight());
            }
            if (lpExpression.getSign() == LpExpression.Sign.GT) {
                expression.lower(lpExpression.getVal());
            } else if (lpExpression.getSign() == LpExpression.Sign.LT) {
                expression.upper(lpExpression.getVal());
            } else {
                expression.level(lpExpression.getVal());
            }
        }

        //添加到表达式集合
        if (lpExpressionMap.containsKey(namePre)) {
            lpExpressionMap.get(namePre).put(namePre + expCount, lpExpression);
        } else {
            Map<String, LpExpression> expressionMap = new HashMap<>();
            expressionMap.put(namePre + expCount, lpExpression);
            lpExpressionMap.put(namePre, expressionMap);
        }
        // Incremented only after both models and the map are updated. All prefixes share this
        // counter: adding under exp, exp, then cap gives exp0, exp1 and cap2, grouped as {exp:
        // {exp0, exp1}, cap: {cap2}}. The outer map keeps prefix order; the inner maps do not keep
        // insertion order.
        expCount++;
    }

    /**
     * 添加规划表达式
     *
     * @param lpExpression 规划表达式
     */
    public void addExpression(LpExpression lpExpression) {
        // Uses the default prefix and adds to model only.
        addExpression(DEFAULT_EXP_NAME, lpExpression);
    }

    /**
     * 添加规划表达式
     *
     * @param lpExpressions 规划表达式集合
     */
    public void addExpressions(List<LpExpression> lpExpressions) {
        addExpressions(DEFAULT_EXP_NAME, lpExpressions);
    }

    /**
     * 添加规划表达式
     *
     * @param namePre        名称前缀
     * @param lpExpressions 规划表达式集合
     */
    public void addExpressions(String namePre, List<LpExpression> lpExpressions, boolean base) {
        // Each expression goes through the single-expression path in list order; an empty list
        // adds nothing.
        for (LpExpression lpExpression : lpExpressions) {
            addExpression(namePre, lpExpression, base);
        }
    }

    /**
     * 添加规划表达式
     *
     * @param namePre       名称前缀
     * @param lpExpressions 规划表达式集合
     */
    public void addExpressions(String namePre, List<LpExpression> lpExpressions) {
        for (LpExpression lpExpression : lpExpressions) {
            addExpression(namePre, lpExpression);
        }
    }


    /**
     * 打印规划函数
     */
    private void printCons() {
        // Logs the objective as each nonzero contribution weight followed by its variable name.
        // Variables without a weight are skipped, and only positive terms after the first get a "
        // + " separator.
        final List<Variable> variables = model.getVariables();
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Variable variable : variables) {
            if (variable.getContributionWeight() == null) {
                continue;
            } else {
                double doubleValue = 0;
                try {
                    doubleValue = variable.getContributionWeight().doubleValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (doubleValue == 0) {
                    continue;
                }
                if (!first) {
                    if (doubleValue > 0) {
                        sb.append(" + ");
                    }
                }
                first = false;
                sb.append(doubleValue)
                        .append(" ")
                        .append(variable.getName());
            }
        }
        LOGGER.info(sb.toString());
    }

    private void printVarNames() {
        final List<Variable> variables = model.getVariables();
        for (Variable variable : variables) {
            LOGGER.info(variable.getName() + " ");
        }
    }

    /**
     * 打印表达式
     *
     * @param expName    名称
     * @param expression 表达式
     */
    public void printExp(String expName, LpExpression expression) {
        // Logs one constraint in a form like "exp0: 2.0 x + 3.0 y <= 10.0", with 10.0 because
        // getVal returns a double. Names come from indexName, so parameters given only by index
        // still show their names.
        StringBuilder sb = new StringBuilder();
        // 拼接名称
        sb.append(expName).append(": ");
        boolean first = true;
        for (LpParam lpParam : expression.getParams()) {
            final int index;
            if(lpParam.getVarIndex() == null){
                index = nameIndex.get(lpParam.getVarName());
            } else{
                index = lpParam.getVarIndex();
            }
            String name = indexName.get(index);
            //第一个参数前边不加正号
            if (!first) {
                if (lpParam.getWeight() >= 0) {
                    sb.append(" + ");
                }
            }
            first = false;
            sb.append(lpParam.getWeight())
                    .append(" ")
                    .append(name);
        }

        if (expression.getSign() == LpExpression.Sign.GT) {
            sb.append(" >= ");
        } else if (expression.getSign() == LpExpression.Sign.LT) {
            sb.append(" <= ");
        } else {
            sb.append(" = ");
        }
        sb.append(expression.getVal());
        LOGGER.info(sb.toString());
    }

    /**
     * 打印条件表达式
     */
    public void printExp() {
        // Prints the constraints grouped by prefix, in the order the prefixes were first used.
        for (Map.Entry<String, Map<String, LpExpression>> entry : lpExpressionMap.entrySet()) {
            Map<String, LpExpression> expressionMap = entry.getValue();
            for (Map.Entry<String, LpExpression> expressionEntry : expressionMap.entrySet()) {
                printExp(expressionEntry.getKey(), expressionEntry.getValue());
            }
        }
    }

    public BigDecimal[] solve(Optimisation.Sense sense) {
        // Needs at least one constraint and one variable. The sense, minimise or maximise, is set
        // on both models before the strategy sees them.
        if (expCount == 0) {
            throw new LpSolveException("先设置条件");
        }
        if (curVarIndex == 0) {
            throw new LpSolveException("先设置参数");
        }
        // 设置求解方式，求最小拟合值还是最大拟合值
        ModelWrapper.setOptimisationSense(model, sense);
        ModelWrapper.setOptimisationSense(baseModel, sense);

        // 打印条件
        printExp();

        // 判断当前解决方案是否满足基础规则
        if (!lpStrategy.preValidation(this)) {
            // A failed pre-validation throws a plain RuntimeException, not LpSolveException.
            // Otherwise the strategy's BigDecimal array is returned as is.
            throw new RuntimeException("基础规则冲突，请检查");
        }
        // 返回运算结果
        return lpStrategy.solve(this);
    }


    /**
     * 规划变量类型
     */
    public enum VarType {
        /**
         * 整型
         */
        INT,
        /**
         * 二进制
         */
        BIN,
        /**
         * 有理数
         */
        NONE,
    }
}
