/*
 * Turns the stored text chunks of one document into vectors, writes them to the vector store, then
 * decides whether the whole knowledge base is ready. addEmbeddingTask only queues an EmbeddingTask
 * on its own pool. The task locks the file by tenant, account and file id, reads every chunk row
 * for the file, calls the embedding model once per chunk and inserts all vectors in one batch. It
 * then marks the document and its chunk rows successful, and sets the repository to usable once no
 * document is in any other status. Failures are written back as error statuses on the repository,
 * document and chunks, which RepoChunkService.addTask reads to requeue work.
 */
package kd.ai.gai.core.service.repo;

import com.alibaba.fastjson.JSON;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.base.Result4Embedding;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.EmbeddingServiceFactory;
import kd.ai.gai.core.service.milvus.MilvusService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class RepoEmbeddingService {

    private static Log LOGGER = LogFactory.getLog(RepoEmbeddingService.class);
    private static final int POOL_MAX_SIZE = 10;
    private static final int POOL_CORE_SIZE = 3;
    private static final String POOL_NAME = "ai-gai-pool-repo-embedding";
    /**
     * This pool is separate from the chunk pool, with core 3 and max 10 threads, so queued
     * embedding work does not occupy chunking threads.
     */
    private static ThreadPool POOL = ThreadPools.newCachedThreadPool(POOL_NAME, POOL_CORE_SIZE, POOL_MAX_SIZE, Constant.GAI_APPID);

    /**
     * Returns true once the task is handed to the pool, before any embedding happens. Returns
     * false only if creating or submitting the task throws.
     */
    public static boolean addEmbeddingTask(long repoId, LLM llm, long fileId) {
        try {
            LOGGER.info(String.format("【知识库-Embedding】启动任务 repoId:%s,fileId:%s", repoId, fileId));
            EmbeddingTask embeddingTask = new EmbeddingTask(repoId, llm, fileId);
            POOL.execute(embeddingTask);
            return true;
        } catch (Exception e) {
            LOGGER.info("【知识库-Embedding】任务启动失败 {} 执行器，异常信息：{}", POOL_NAME, e.getMessage(), e);
            return false;
        }
    }

    /**
     * rc is captured when the task is constructed, on the thread that queues it, which is a
     * ChunkTask pool thread or any other caller of addEmbeddingTask. run uses it to build the lock
     * key.
     */
    private static class EmbeddingTask implements Runnable {
        private static Log log = LogFactory.getLog(EmbeddingTask.class);
        private final long repoId;
        private final LLM llm;
        private final long fileId;
        private RequestContext rc = RequestContext.get();
        private static final String selectFields = "id,repoid,status,fileid,pageid,order,content_tag";
        private static final long LOCK_WAIT_TIME = 3000L;

        private static final String LOCK_KEY_PRE = "gai_embedding_";

        public EmbeddingTask(long repoId, LLM llm, long fileId) {
            this.repoId = repoId;
            this.llm = llm;
            this.fileId = fileId;
        }

        /**
         * Same pattern as the chunk lock: the lock is only created and put in fast mode here, and
         * run acquires it.
         */
        private static DLock getLock(String lockKey) {

            LOGGER.info(String.format("【GPT-知识库】-embadding任务, 锁Key：%s", lockKey));
            //获取锁
            DLock lock = DLock.create(lockKey, String.format("锁:%s,【GPT-知识库】分块任务锁", lockKey));
            lock.fastMode();
            return lock;
        }

        @Override
        public void run() {
            log.info(String.format("【知识库-Embedding】数据embedding开始，fileId:%s ,", fileId));
            String lockKey = LOCK_KEY_PRE
                    .concat(rc.getTenantCode())
                    .concat(rc.getAccountId())
                    .concat("_")
                    .concat(String.valueOf(fileId));
            // Key example: tenant t1, account a1 and file 42 give gai_embedding_t1a1_42. The
            // distinct prefix lets this task run while the ChunkTask that queued it still holds
            // gai_chunk_t1a1_42.
            final DLock lock = getLock(lockKey);
            if (!lock.tryLock(LOCK_WAIT_TIME)) {
                LOGGER.info(String.format("【知识库-Embedding】embedding任务,获任务执行权失败，中断本次任务，知识库:%s, FileID: %s ", this.repoId, fileId));
                return;
            }
            try {
                // Loads all chunk rows of the file at once. With no rows, the else branch marks
                // the file as a chunk failure, so the next addTask restarts it from chunking.
                DynamicObjectCollection chunks = QueryServiceHelper.query(Constant.GaiTextChunk.form_id, selectFields, new QFilter[]{new QFilter(Constant.GaiTextChunk.file_id, "=", fileId)});
                // 向量化=============================================
                if (Objects.nonNull(chunks) && chunks.size() > 0) {
                    // The list is sized to the row count, but null rows are skipped, so it can end
                    // up shorter than chunks.
                    List<Chunk> chunkMilvusList = new ArrayList<>(chunks.size());
                    for (int i = 0; i < chunks.size(); i++) {
                        DynamicObject chunkInfo = chunks.get(i);
                        if (Objects.nonNull(chunkInfo)) {
                            // The trimmed text goes to the model, while the Chunk built below
                            // stores the untrimmed content_tag. A null content makes trim throw
                            // and fails the whole file.
                            String content = chunkInfo.getString(Constant.GaiTextChunk.content_tag).trim();

                            // This local repoId comes from the chunk row and shadows the field
                            // inside the loop body. The status updates further down still use the
                            // field.
                            long repoId = chunkInfo.getLong(Constant.GaiTextChunk.repo_id);
                            long chunkId = chunkInfo.getLong(Constant.GaiTextChunk.ID);
                            String process = String.format("任务：%s/%s", i + 1, chunks.size());
                            log.info(String.format("【知识库-Embedding】开始 %s ,repoId:%s,chunkId:%s", process, repoId, chunkId));

                            // 逐块调用模型进行向量化
                            Result4Embedding embedding = EmbeddingServiceFactory.getExecutor(llm).embedding(Collections.singletonList(content));
                            if (!Constant.OK.equals(embedding.getCode())) {
                                log.error(String.format("【知识库-Embedding】调用模型,%s 异常：%s", process, JSON.toJSONString(embedding)));
                                // Throwing leaves the loop before the batch insert, which runs
                                // only once every chunk has a vector. A single failed chunk
                                // therefore leaves none of this run's vectors in the store and
                                // sends the file down the embedding-error path.
                                throw new KDBizException(new ErrorCode(embedding.getCode(), embedding.getErrMsg()));
                            }
                            log.info(String.format("【知识库-Embedding】成功 %s,repoId:%s,chunkId:%s,taskId:%s", process, repoId, chunkId, embedding.getTaskId()));
                            List<Float> vectorList = embedding.getVectorList().get(0);
                            Chunk chunk = new Chunk(chunkId, repoId, chunkInfo.getString(Constant.GaiTextChunk.content_tag), vectorList);
                            chunkMilvusList.add(chunk);
                        }
                        // This log sits inside the loop, so it reports the growing list size once
                        // per chunk, for example 1, 2 and 3 for a three-chunk file.
                        log.info(String.format("【知识库-Embedding】成功 repoId:%s,chunkMilvusListSize:%s", this.repoId, chunkMilvusList.size()));
                    }
                    // 批量写入向量库
                    MilvusService.getExecutor(llm).batchInsert(chunkMilvusList);
                    // 保存向量成功
                    // 更新状态
                    DB.update(DBRoute.of(Constant.DB_KEY),
                            "update t_gai_repo_doc_manage set ffilestatus=?  where fentryid=?",
                            new Object[]{Constant.RepoInfo.file_status_success, fileId});

                    // 根据文件id去修改所有的分块表的状态
                    DB.update(DBRoute.of(Constant.DB_KEY),
                            "update t_gai_text_chunk set fstatus=?  where ffileid =?",
                            new Object[]{Constant.GaiTextChunk.status_success, fileId});
                    log.info(String.format("【知识库-Embedding】向量数据写入成功，fileId:%s ", fileId));
                } else {
                    log.info(String.format("【知识库-Embedding】chunk 信息为空，请检查文件中，内容格式是否正确，fileId:%s ", fileId));
                    // Setting the file to err-chunk here also keeps the completion check below
                    // from marking the repository usable, because this file is then not in success
                    // status.
                    DB.update(DBRoute.of(Constant.DB_KEY), "update t_gai_repo_info set fstatus=? where fid = ?", new Object[]{Constant.RepoInfo.status_error, this.repoId});
                    DB.update(DBRoute.of(Constant.DB_KEY),
                            "update t_gai_repo_doc_manage set ffilestatus=?  where fentryid=?",
                            new Object[]{Constant.RepoInfo.file_status_err_chunk, fileId});
                }

                // 判断当前库下的所有文档是否都已完成

                boolean noSuccess =
                        QueryServiceHelper.exists(Constant.RepoInfo.form_id,
                                new QFilter[]{new QFilter(Constant.RepoInfo.id, "=", this.repoId)
                                        .and(String.format("%s.%s", Constant.RepoInfo.doc_manage, Constant.RepoInfo.file_status), "!=", Constant.RepoInfo.file_status_success)});
                // exists is true when the repository has any document whose file status differs
                // from success. Example: with three documents, two in success and one in
                // running-embedding, the repository is left unchanged. When that last file
                // finishes, its own task finds none left and sets usable with a new modify time.
                if (noSuccess) {
                    log.info(String.format("【知识库-Embedding】知识库:%s,文件未全完成，待下次更新知识库状态 ", this.repoId));
                } else {
                    // 更新知识库为已完成
                    DB.update(DBRoute.of(Constant.DB_KEY), "update t_gai_repo_info set fstatus=?,fmodifytime=? where fid = ?", new Object[]{Constant.RepoInfo.status_useable, new Timestamp(System.currentTimeMillis()), this.repoId});
                    log.info(String.format("【知识库-Embedding】知识库:%s,完成 ", this.repoId));
                }


            } catch (Exception e) {
                // Any failure in querying, embedding, inserting or updating statuses lands here.
                // Marking the file err-embedding means the next addTask keeps its chunk rows and
                // only queues embedding again.
                log.error(String.format("【知识库-Embedding】调用模型,异常:repoId:%s,fileId:%s ,请重试", repoId, fileId), e);
                // 任务失败，需要重新启动
                // 更新知识库为D
                DB.update(DBRoute.of(Constant.DB_KEY), "update t_gai_repo_info set fstatus=?,fmodifytime=? where fid = ?", new Object[]{Constant.RepoInfo.status_error, new Timestamp(System.currentTimeMillis()), this.repoId});
                // 更新文档状态为G
                DB.update(DBRoute.of(Constant.DB_KEY),
                        "update t_gai_repo_doc_manage set ffilestatus=?  where fentryid=?",
                        new Object[]{Constant.RepoInfo.file_status_err_embedding, fileId});
                // 更新分块状态为D
                DB.update(DBRoute.of(Constant.DB_KEY),
                        "update t_gai_text_chunk set fstatus=?  where ffileid =?",
                        new Object[]{Constant.GaiTextChunk.status_error, fileId});
            } finally {
                LOGGER.info(String.format("【GPT-知识库-embedding】-文件【%s】embedding任务完成, 释放锁：%s", fileId, lockKey));
                // Reached only after the lock was taken, since the early return sits before the
                // try.
                lock.unlock();
            }

        }
    }

}
