/*
 * Solves an LpSolver by handing it to an external scip command. generateLpFile writes the model as
 * LP-format text in a file under lpFilePath, and exec runs scip on that file and captures its
 * standard output. analysisResult then scans that text for the primal solution block and maps the
 * values back to the solver's variable order. Variable names link the steps: the file uses the
 * names from getIndexName, and parsing looks up each index's name in what scip printed.
 * preValidation does no checking and always passes, and each solve leaves a new timestamped file
 * in the directory.
 */
package icu.zhhll.lp.strategy;

import icu.zhhll.lp.LpExpression;
import icu.zhhll.lp.LpParam;
import icu.zhhll.lp.LpSolveException;
import icu.zhhll.lp.LpSolver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.ojalgo.optimisation.ExpressionsBasedModel;
import org.ojalgo.optimisation.Optimisation;
import org.ojalgo.optimisation.Variable;

public class SCIPStrategy implements LPStrategy {

    /**
     * Directory the generated .lp files are created in; it must already exist and be writable, or
     * writeTo fails with LpSolveException.
     */
    private final String lpFilePath;

    public SCIPStrategy(String lpFilePath) {
        this.lpFilePath = lpFilePath;
    }

    @Override
    public BigDecimal[] solve(LpSolver lpSolver) {
        // 生成lp文件
        String lpFile = generateLpFile(lpSolver);
        // 执行lp命令
        String execResult = exec(lpFile);
        // 分析结果
        return analysisResult(execResult, lpSolver);
    }

    @Override
    public boolean preValidation(LpSolver lpSolver) {
        return true;
    }

    /**
     * Works in two passes: the first finds where the solution block starts and ends, and the
     * second parses each line between those points into valueMap, keyed by variable name.
     */
    public BigDecimal[] analysisResult(String result, LpSolver lpSolver) {
        // varName -> val
        Map<String, BigDecimal> valueMap = new HashMap<String, BigDecimal>();
        String[] lines = result.split("\n");
        int resultLineStartNo = 0, resultLineEndNo = 0;
        // 匹配第几行到到几行
        for (int lineNo = 0; lineNo < lines.length; lineNo ++) {
            if (StringUtils.equals(lines[lineNo], "SCIP Status        : problem is solved [optimal solution found]")) {
                System.out.println("执行成功");
            }
            if (StringUtils.equals(lines[lineNo], "primal solution (original space):")) {
                System.out.println("执行结果开始");
                // The objective line is expected three lines below this header; the first parse
                // step checks for it.
                resultLineStartNo = lineNo + 3;
            }
            if (StringUtils.equals(lines[lineNo], "Statistics")) {
                System.out.println("执行结果结束");
                // The block ends two lines above Statistics, and the loop stops here so later text
                // is never scanned.
                resultLineEndNo = lineNo - 2;
                break;
            }
        }

        // 开始解析
        for (int lineNo = resultLineStartNo; lineNo <= resultLineEndNo; lineNo ++) {
            String line = lines[lineNo];
            if (lineNo == resultLineStartNo) {
                if (!StringUtils.startsWith(line, "objective value:")) {
                    throw new LpSolveException("解析错误");
                }
                // The objective value is only printed; callers get the variable values, not this
                // number.
                double value = Double.parseDouble(StringUtils.trim(StringUtils.replace(line, "objective value:", "")));
                System.out.println("结果为" + value);
                continue;
            }
            // Each remaining line holds a name, a space, a value and an optional tab-separated
            // tail; e.g. "x 4\t(obj:1)" gives name x and value 4.0.
            int index = line.indexOf(" ");
            String varName = line.substring(0, index);
            double val = Double.parseDouble(line.substring(index).split("\t")[0].trim());
            valueMap.put(varName, BigDecimal.valueOf(val));
        }

        int validCount = lpSolver.getValidCount();
        BigDecimal[] sols = new BigDecimal[validCount];
        Map<Integer, String> indexName = lpSolver.getIndexName();
        for (int i = 0; i < validCount; i++) {
            String varName = indexName.get(i);
            // Variables absent from the printed block are taken as zero. The array follows
            // indexName order 0..validCount-1, so binary variables past validCount are not
            // returned.
            sols[i] = valueMap.getOrDefault(varName, BigDecimal.ZERO);
        }

        return sols;
    }

    /**
     * Runs scip in batch mode on the file and returns everything it wrote to stdout, one line per
     * entry, each ending in a newline.
     */
    public String exec(String lpFile) {
        try {
            StringBuilder result = new StringBuilder();
            // 如果scip没有配置入环境变量，这里需要一个绝对路径
            String[] cmd = {"scip", "-f", lpFile};

            Process proc = Runtime.getRuntime().exec(cmd);

            BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            BufferedReader stdError = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
            // stderr is read on its own thread while stdout is read here, so neither pipe can fill
            // up and stall the command.
            CompletableFuture<String> errorText = CompletableFuture.supplyAsync(
                    () -> stdError.lines().map(s -> s + "\n").collect(Collectors.joining()));
            String line;
            while ((line = in.readLine()) != null) {
                result.append(line).append("\n");
            }

            // 判断是否有异常
            String error = errorText.join();

            // The stderr reader has finished by now, so both streams can be closed before waiting
            // for the process.
            in.close();
            stdError.close();
            proc.waitFor(); //这个方法表示必须执行完cmd命令才会执行下面的代码

            // Failure is decided by stderr content alone: any text there raises LpSolveException
            // carrying that text.
            if (error.length() > 0) {
                throw new LpSolveException("执行失败,原因为" + error);
            }
            return result.toString();
        } catch (IOException | InterruptedException e) {
            // An interruption while waiting is wrapped as well, so callers only ever see
            // LpSolveException.
            throw new LpSolveException("执行失败", e);
        }
    }

    /**
     * Layout: sense line, "cons: " objective, "Subject To", constraints, "bounds" (every
     * variable's limits), "general" (indexes 0..validCount-1), "binary" (the next inValidCount
     * indexes), "END". The file is named lpName_millis.lp.
     */
    private String generateLpFile(LpSolver lpSolver) {
        ExpressionsBasedModel model = lpSolver.getModel();
        StringBuilder fileContent = new StringBuilder();
        // 设置min或者max
        if (model.getOptimisationSense() == Optimisation.Sense.MIN) {
            fileContent.append("minimize");
        } else {
            fileContent.append("maximize");
        }
        fileContent.append("\n");
        // The objective is labelled "cons", and its terms come from the variables' contribution
        // weights rather than from an objective expression.
        fileContent.append("cons: ")
                .append(appendCons(model));

        fileContent.append("Subject To")
                .append("\n");

        // 遍历约束
        fileContent.append(appendExps(lpSolver));
        // Bounds: a missing limit is written as -inf or +inf, as the LP format's default lower
        // bound is 0.
        fileContent.append("bounds").append("\n");
        for (Variable variable : model.getVariables()) {
            // toPlainString keeps limits out of scientific notation, e.g. 1E+3 is written 1000.
            fileContent.append(variable.getLowerLimit() == null ? "-inf" : variable.getLowerLimit().toPlainString())
                    .append(" <= ").append(variable.getName()).append(" <= ")
                    .append(variable.getUpperLimit() == null ? "+inf" : variable.getUpperLimit().toPlainString())
                    .append("\n");
        }
        // General
        String genParams = appendGeneralVarNames(lpSolver);
        if (StringUtils.isNotBlank(genParams)) {
            fileContent.append("general")
                    .append("\n")
                    .append(genParams);
        }

        // binary
        String binParams = appendBinaryVarNames(lpSolver);
        if (StringUtils.isNotBlank(binParams)) {
            fileContent.append("binary")
                    .append("\n")
                    .append(binParams);
        }
        fileContent.append("END");
        long curTime = System.currentTimeMillis();
        // The millisecond timestamp keeps file names apart between runs; two files with the same
        // lpName in the same millisecond would collide, and createFile would then fail.
        String fileName = lpSolver.getLpName() + "_" + curTime + ".lp";
        return writeTo(fileName, fileContent.toString());
    }

    private String writeTo(String fileName, String content) {
        try {
            // createFile refuses an existing file, so an old file is never overwritten; its
            // IOException becomes an LpSolveException.
            Path file = Files.createFile(Paths.get(lpFilePath, fileName));
            Path path = Files.write(file, content.getBytes(StandardCharsets.UTF_8));
            // The returned path string is passed straight to the scip command line.
            return path.toFile().getPath();
        } catch (IOException e) {
            throw new LpSolveException("写入文件失败", e);
        }
    }

    /**
     * Builds the objective line from each variable's contribution weight and skips null and zero
     * weights. A negative weight prints with its own minus sign, so " + " goes only before
     * positive terms after the first. Weights are written as doubles, e.g. a weight of 2 on x
     * becomes "2.0 x".
     */
    private String appendCons(ExpressionsBasedModel model) {
        List<Variable> variables = model.getVariables();
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Variable variable : variables) {
            if (variable.getContributionWeight() == null) {
                continue;
            }
            double doubleValue = 0.0;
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
            sb.append(doubleValue).append(" ").append(variable.getName());
        }
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Writes the names of indexes 0..validCount-1 on one line, separated by spaces. When
     * validCount is 0 the result is empty, and generateLpFile leaves out the general section.
     */
    private String appendGeneralVarNames(LpSolver lpSolver) {
        StringBuilder sb = new StringBuilder();
        int validCount = lpSolver.getValidCount();
        Map<Integer, String> indexName = lpSolver.getIndexName();
        for (int i = 0; i < validCount; i++) {
            sb.append(indexName.get(i)).append(" ");
        }
        if (sb.length() > 0) {
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Does the same for the binary range that starts right after the general one; with
     * inValidCount 0 the loop never runs and the binary section is left out.
     */
    private String appendBinaryVarNames(LpSolver lpSolver) {
        StringBuilder sb = new StringBuilder();
        int validCount = lpSolver.getValidCount();
        int inValidCount = lpSolver.getInValidCount();
        Map<Integer, String> indexName = lpSolver.getIndexName();
        for (int i = validCount; i < validCount + inValidCount; i++) {
            sb.append(indexName.get(i)).append(" ");
        }
        if (sb.length() > 0) {
            sb.append("\n");
        }
        return sb.toString();
    }


    /**
     * Writes one constraint as "name: terms op value". A term's variable is found by its index, or
     * through getNameIndex by name when the index is null. It is always printed under its
     * indexName name, so it matches the bounds and type sections. Unlike the objective, zero
     * weights are kept and get " + ".
     */
    private String appendExp(LpSolver lpSolver,String expName, LpExpression expression) {
        StringBuilder sb = new StringBuilder();
        sb.append(expName).append(": ");
        boolean first = true;
        for (LpParam lpParam : expression.getParams()) {
            int index;
            if (lpParam.getVarIndex() == null) {
                index = lpSolver.getNameIndex().get(lpParam.getVarName());
            } else {
                index = lpParam.getVarIndex();
            }

            String name = lpSolver.getIndexName().get(index);
            if (!first) {
                if (lpParam.getWeight() >= 0) {
                    sb.append(" + ");
                }
            }
            first = false;
            sb.append(lpParam.getWeight()).append(" ").append(name);
        }
        // > <
        if (expression.getSign() == LpExpression.Sign.GT) {
            sb.append(" >= ");
        } else if (expression.getSign() == LpExpression.Sign.LT) {
            sb.append(" <= ");
        } else {
            sb.append(" = ");
        }
        sb.append(expression.getVal())
                .append("\n");
        return sb.toString();
    }

    /**
     * Writes every constraint in every group. Group keys are not written; the inner keys become
     * constraint names, and the order follows the maps' iteration order.
     */
    public String appendExps(LpSolver lpSolver) {
        Map<String, Map<String, LpExpression>> lpExpressionMap = lpSolver.getLpExpressionMap();
        StringBuilder sb = new StringBuilder();
        for (Map<String, LpExpression> values : lpExpressionMap.values()) {
            for (Map.Entry<String, LpExpression> entry : values.entrySet()) {
                LpExpression expression = entry.getValue();
                sb.append(appendExp(lpSolver,entry.getKey(),expression));
            }
        }
        return sb.toString();
    }

}
