/*
 * Describes one term of an LpExpression: a weight, 1.0 unless set, times a variable named either
 * by name or by index. The chainable setters keep a single reference: setting a name after a
 * non-null index throws LpParamException, as does setting an index after a non-blank name. A blank
 * name does not block an index.
 */
package icu.zhhll.lp;

import org.apache.commons.lang3.StringUtils;

public class LpParam {
    private double weight = 1.0;
    private String varName;
    private Integer varIndex;

    public double getWeight() {
        return weight;
    }

    public LpParam setWeight(double weight) {
        this.weight = weight;
        return this;
    }

    public String getVarName() {
        return varName;
    }

    public LpParam setVarName(String varName) {
        if (varIndex != null) {
            throw new LpParamException("变量索引和变量名称只需设置一个");
        } else {
            this.varName = varName;
            return this;
        }
    }

    public Integer getVarIndex() {
        return varIndex;
    }

    public LpParam setVarIndex(Integer varIndex) {
        if (StringUtils.isNotBlank(varName)) {
            throw new LpParamException("变量索引和变量名称只需设置一个");
        } else {
            this.varIndex = varIndex;
            return this;
        }
    }
}
