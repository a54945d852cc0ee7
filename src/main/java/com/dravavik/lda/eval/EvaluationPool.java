package com.dravavik.lda.eval;

import com.lhy.tool.ToolException;
import com.lhy.tool.util.Utils;
import com.dravavik.topicmodel.TopicModelException;
import com.dravavik.topicmodel.data.Dataset;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

/**
 *  @category The evaluations of a model on one data file: left-to-right sampling (index 0) and
 *            left-to-right EM (index 1).
 */

public class EvaluationPool {
    private String name;
    private Evaluation[] evaluations;
    private double[] logLikelihoods;

    /**
     *   @description The dataset shares the model's dictionary, so new words reach the model's
     *                 listener, and its cache file is the model's dictionary file in outputPath.
     */
    public EvaluationPool(String name, File dataFile, File outputPath, EvaluationModel model,
                          boolean isRestore) throws TopicModelException {
        this.name = name;
        Dataset dataset = model.getDataset(dataFile, model.getDictionary(),
                new File(outputPath, "dictionary"), isRestore);
        this.evaluations = new Evaluation[] {
                new LeftToRightEvaluation(dataset, model),
                new LeftToRightEMEvaluation(dataset, model)};
        this.logLikelihoods = new double[evaluations.length];
    }

    public void evaluate() throws ToolException {
        for (int i = 0; i < evaluations.length; i++) {
            logLikelihoods[i] = evaluations[i].logLikelihood();
        }
    }

    public double getLogLikelihood(int index) {
        return logLikelihoods[index];
    }

    /**
     *   @description One line an evaluation, written to the writer (when there is one) and printed
     */
    public void outputEvaluation(BufferedWriter writer, String prefix) throws IOException {
        for (int i = 0; i < evaluations.length; i++) {
            Utils.writeAndPrint(writer, prefix + " [" + name + "] " + evaluations[i].getTitle()
                    + ": LogLikelihood = " + logLikelihoods[i]
                    + "; Perplexity = " + evaluations[i].perplexity(logLikelihoods[i]), true);
        }
    }
}
