/*
 * Scores a model on a test dataset: each subclass gives one document's log-likelihood,
 * logLikelihood sums these over every document in index order, and perplexity turns a total into
 * exp of minus the log-likelihood per word position. Subclasses can use testData and evalModel
 * directly.
 */
package com.dravavik.lda.eval;

import com.lhy.tool.ToolException;
import com.lhy.tool.util.Utils;
import com.dravavik.topicmodel.data.Dataset;

/**
 *  @category Scores a model on a dataset, document by document.
 */

public abstract class Evaluation {
    protected Dataset testData;
    protected EvaluationModel evalModel;

    public Evaluation(Dataset testData, EvaluationModel evalModel) {
        this.testData = testData;
        this.evalModel = evalModel;
    }

    public abstract String getTitle();

    public abstract double modelLogLikelihood(int doc) throws ToolException;

    protected void printStep(int doc) {
        Utils.println(getTitle() + ": document " + doc);
    }

    /**
     *   @description Log-likelihood of the whole dataset, the sum over its documents
     */
    public double logLikelihood() throws ToolException {
        double logLikelihood = 0;
        // Documents are scored one at a time and simply added, so a single document at minus
        // infinity makes the whole total minus infinity.
        for (int doc = 0; doc < testData.getDocumentSize(); doc++) {
            logLikelihood += modelLogLikelihood(doc);
        }
        return logLikelihood;
    }

    public double perplexity(double logLikelihood) {
        // The divisor is every word position, not distinct words: a total of -100 over 50
        // positions gives exp(2), about 7.39.
        return Math.exp(-logLikelihood / testData.getTermNum());
    }
}
