/*
 * Fits a straight line y = kx + b to [x, y] rows with a commons-math SimpleRegression. It reports
 * whether the fit counts as linear (R² at least 0.8), its formula, its coefficients, and the rows
 * whose fitted value strays too far from the observed one. The constructor feeds the rows in.
 * regress() runs once, lazily, through isFit, and its result is cached in results for the
 * linearity checks. offDeviatePoint builds separate regressions with deviating rows subtracted, in
 * one pass or repeatedly, so the instance's own fit stays unchanged.
 */
package icu.zhhll.linear;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.stat.regression.RegressionResults;
import org.apache.commons.math3.stat.regression.SimpleRegression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Linears {


    private static final Logger LOGGER = LoggerFactory.getLogger(Linears.class);

    // 计算模型
    private final SimpleRegression regression;
    /**
     * The caller's array itself is stored. deviatePoint and the recursive variant read rows from
     * it, with x at index 0 and y at index 1.
     */
    private final double[][] data;

    /**
     * Null until the first isFit call. It is volatile so that a value set inside the synchronized
     * isFit is seen by readers outside the lock.
     */
    private volatile RegressionResults results;


    /**
     * Needs at least 3 rows, or it throws before any regression is built. addData reads each row
     * as [x, y].
     */
    public Linears(double[][] data) {
        if (data.length < 3) {
            throw new RuntimeException("数据集样本数不能小于3");
        }
        this.data = data;
        regression = new SimpleRegression();
        regression.addData(data);
    }

    /**
     * 是否线性关系
     */
    public boolean isLinear() {
        if (isFit()) {
            return isLinear(results);
        }
        return false;
    }

    /**
     * A fit counts as linear when R² is at least 0.8: 0.8 passes, 0.79 does not.
     */
    private boolean isLinear(RegressionResults result) {
        double r2 = result.getRSquared();
        return r2 >= 0.8;
    }

    /**
     * 获取线性关系表达式
     *
     * @return f(x) = 1 + 2x
     */
    public String linerExp() {
        // Throws unless the cached fit has R² of at least 0.8. Signs are written as operators
        // before absolute values: b = -1.5 and k = 2 give "f(x) = - 1.5 + 2.0x", and b = 1 and k =
        // -2 give "f(x) = 1.0 - 2.0x".
        if (!isLinear()) {
            throw new RuntimeException("没有线性关系");
        }
        double b = regression.getIntercept();
        double k = regression.getSlope();
        return "f(x) =" + (b >= 0.0 ? " " : " - ") + Math.abs(b) + (k > 0.0 ? " + " : " - ") + Math.abs(k) + "x";
    }

    /**
     * Runs regress() on the first call and caches it; being synchronized, concurrent first calls
     * fit only once. It returns true whenever it returns normally.
     */
    private synchronized boolean isFit() {
        if (results == null) {
            fit();
        }
        return true;
    }

    private void fit() {
        results = regression.regress();
    }


    /**
     * Returns b, k and r2 of the fit over every row, whatever its R².
     */
    public Map<String, BigDecimal> linearFit() {
        if (isFit()) {
            return resultToMap(regression, results);
        }
        return null;
    }

    /**
     * 获取数据集中偏离大的点
     *
     * @param threshold 阈值
     * @return 偏离点
     */
    public double[][] deviatePoint(double threshold) {
        if (isFit()) {
            Map<Integer, double[]> fitMap = new HashMap<>();
            double b = regression.getIntercept();
            double k = regression.getSlope();
            int index = 0;
            for (double[] row : data) {
                double[] xy = new double[]{row[1], k * row[0] + b};
                fitMap.put(index++, xy);
            }
            // Compares in BigDecimal. When the observed y is 0 the allowed band is 0 wide, so any
            // nonzero residual marks that row.
            List<Integer> indexList = new ArrayList<>();
            for (Map.Entry<Integer, double[]> entry : fitMap.entrySet()) {
                double[] value = entry.getValue();
                BigDecimal origin = BigDecimal.valueOf(value[0]);
                BigDecimal infer = BigDecimal.valueOf(value[1]);
                // A row deviates when the fitted value lies farther than |observed| * threshold
                // from the observed value. With y = 10 or y = -10 and threshold 0.1 the band is
                // 1 wide on either side.
                if (infer.subtract(origin).abs().compareTo(origin.abs().multiply(BigDecimal.valueOf(threshold))) > 0) {
                    indexList.add(entry.getKey());
                }
            }
            // Returns copies of the deviating rows, so editing the result leaves data unchanged;
            // null means no row deviates.
            if (indexList.size() > 0) {
                double[][] deviatePoints = new double[indexList.size()][2];
                for (int i = 0; i < indexList.size(); i++) {
                    deviatePoints[i] = data[indexList.get(i)].clone();
                }
                return deviatePoints;
            }
        }
        return null;
    }

    /**
     * 移除偏离点后，拟合曲线
     *
     * @param threshold 阈值
     * @return exp
     */
    public Map<String, BigDecimal> offDeviatePoint(double threshold) {
        // Removes the deviating rows once and refits. With none, or when fewer than three rows
        // would remain for the refit, this gives the same result as linearFit().
        double[][] points = deviatePoint(threshold);
        if (points == null || data.length - points.length < 3) {
            return linearFit();
        }
        // A fresh regression takes all rows and then has the deviating rows subtracted, so this
        // instance's cached fit stays as it was.
        SimpleRegression offRegression = new SimpleRegression();
        offRegression.addData(data);
        offRegression.removeData(points);
        RegressionResults result = offRegression.regress();

        // Unlike linearFit, the refit must reach R² of at least 0.8, or a RuntimeException is
        // thrown.
        if (isLinear(result)) {
            return resultToMap(offRegression, result);
        }
        throw new RuntimeException("没有线性关系");
    }

    /**
     * 拟合曲线结果转换
     *
     * @param regression
     * @param result
     * @return exp
     */
    private Map<String, BigDecimal> resultToMap(SimpleRegression regression, RegressionResults result) {
        Map<String, BigDecimal> expMap = new HashMap<>();
        double b = regression.getIntercept();
        double k = regression.getSlope();
        double r2 = result.getRSquared();
        expMap.put("b", BigDecimal.valueOf(b));
        expMap.put("k", BigDecimal.valueOf(k));
        expMap.put("r2", BigDecimal.valueOf(r2));
        return expMap;
    }

    /**
     * 拟合曲线移除偏离点
     *
     * @param threshold 阈值
     * @param recursion 是否递归移除
     * @return exp
     */
    public Map<String, BigDecimal> offDeviatePoint(double threshold, boolean recursion) {
        if (!recursion) {
            return offDeviatePoint(threshold);
        }
        double[][] points = deviatePoint(threshold);
        if (points == null) {
            return linearFit();
        }
        SimpleRegression offRegression = new SimpleRegression();
        offRegression.addData(data);
        int count = data.length - points.length;
        RegressionResults result = null;
        // 保留数据
        List<double[]> leaveData = new ArrayList<>();
        // Rows are matched to deviating points by exact equality of both x and y; what is left is
        // tested in the next pass.
        for (double[] row : data) {
            boolean leave = true;
            for (double[] point : points) {
                if (row[0] == point[0] && row[1] == point[1]) {
                    leave = false;
                    break;
                }
            }
            if (leave) {
                leaveData.add(row);
            }
        }
        boolean isOff = false;
        // Each pass subtracts the last batch, refits, and tests only the rows still kept. With 10
        // rows: 2 deviate (count 8), the refit flags 1 more (count 7), and the next refit flags
        // none, so points becomes null and the loop ends. The loop also stops once count falls to
        // 3 or below.
        while (count > 3 && points != null) {
            offRegression.removeData(points);
            result = offRegression.regress();
            points = deviatePointRecursion(offRegression, result, threshold, leaveData);
            isOff = true;
            if (points != null) {
                count -= points.length;
            }
        }

        // isOff is still false only when the first batch leaves 3 or fewer rows, so the loop never
        // ran; the full-data fit is then returned.
        if (!isOff) {
            return linearFit();
        }

        // result comes from the last refit and must reach R² of at least 0.8, or a
        // RuntimeException is thrown.
        if (isLinear(result)) {
            return resultToMap(offRegression, result);
        }
        throw new RuntimeException("没有线性关系");
    }

    /**
     * Applies the same band test as deviatePoint, but uses offRegression's line and checks only
     * the rows in leaveData. It removes each deviating row from leaveData so that later passes
     * skip it; isFit only makes sure the instance's own fit exists.
     */
    private double[][] deviatePointRecursion(SimpleRegression offRegression, RegressionResults result, double threshold,
                                             List<double[]> leaveData) {
        if (isFit()) {
            Map<Integer, double[]> fitMap = new HashMap<>();
            double b = offRegression.getIntercept();
            double k = offRegression.getSlope();
            int index = 0;
            for (double[] row : leaveData) {
                double[] xy = new double[]{row[1], k * row[0] + b};
                fitMap.put(index++, xy);
            }
            List<Integer> indexList = new ArrayList<>();
            for (Map.Entry<Integer, double[]> entry : fitMap.entrySet()) {
                double[] value = entry.getValue();
                BigDecimal origin = BigDecimal.valueOf(value[0]);
                BigDecimal infer = BigDecimal.valueOf(value[1]);
                if (infer.subtract(origin).abs().compareTo(origin.abs().multiply(BigDecimal.valueOf(threshold))) > 0) {
                    indexList.add(entry.getKey());
                }
            }
            if (indexList.size() > 0) {
                double[][] deviatePoints = new double[indexList.size()][2];
                // Walks indexList from its end so that, with the indexes ascending, removing one
                // row doesn't shift the positions still to be removed. intValue() makes remove
                // drop by position, not by an equal object.
                for (int i = indexList.size() - 1; i >= 0; i--) {
                    double[] clone = leaveData.get(indexList.get(i)).clone();
                    deviatePoints[i] = clone;
                    LOGGER.debug("去除点位{},{}", clone[0], clone[1]);
                    leaveData.remove(indexList.get(i).intValue());
                }
                return deviatePoints;
            }
        }
        return null;
    }

}
