/*
 * Starts chunking for the documents of a knowledge base and passes each chunked document on to the
 * embedding stage. addTask loads the repository record and acts on its status: it queues every
 * document for a new repository, does nothing while it is running, and otherwise lets dispatchTask
 * choose per document by file status. Each queued document becomes a ChunkTask on a shared pool.
 * The task takes a distributed lock keyed by tenant, account and file, moves the file status from
 * running-chunk to running-embedding, and calls RepoEmbeddingService.addEmbeddingTask. Progress
 * and failure are kept only in status columns of t_gai_repo_doc_manage and t_gai_repo_info, which
 * later addTask calls read back to decide what to requeue.
 */
package kd.ai.gai.core.service.repo;

import com.alibaba.fastjson.JSON;

import java.util.Objects;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.operate.chunk.ChunkInput;
import kd.ai.gai.core.service.operate.chunk.ChunkOutput;
import kd.ai.gai.core.service.operate.chunk.OperateChunk;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class RepoChunkService {

    private static Log LOGGER = LogFactory.getLog(RepoChunkService.class);
    private static final String POOL_NAME = "ai-gai-pool-repo-chunk";
    private static final int POOL_MAX_SIZE = 20;
    private static final int POOL_CORE_SIZE = 5;
    /**
     * Every ChunkTask shares this pool for the life of the class, with core 5 and max 20 threads,
     * registered under the application id. execute only hands the task over, so addTask returns
     * before any chunking runs.
     */
    private static ThreadPool POOL = ThreadPools.newCachedThreadPool(POOL_NAME, POOL_CORE_SIZE, POOL_MAX_SIZE, Constant.GAI_APPID);

    /**
     * 添加知识库的分块任务
     *
     * @param repoId 知识库id
     */
    public static boolean addTask(long repoId) {

        // Returns false only when an exception escapes. Examples are a null repository status,
        // which makes the switch throw, or a null document collection in the usable/error branch,
        // which makes the loop throw. A missing repository, an unknown status and the running
        // status all still return true. The indexing model is parsed once here and passed to every
        // task, so all documents queued by one call use the same LLM.
        LOGGER.info("【GPT-知识库】启动分块任务 ai-gai-pool-repo");
        try {
            DynamicObject repoInfo = BusinessDataServiceHelper.loadSingle(repoId, Constant.RepoInfo.form_id);
            /*
             * 根据repoInfo的 status 去控制知识库的分块任务进行
             * A:启动
             * B:运行中
             * C:已完成
             * D:失败
             * */
            if (Objects.nonNull(repoInfo)) {
                String repoStatus = repoInfo.getString(Constant.RepoInfo.status);
                String indexMethod = repoInfo.getString(Constant.RepoInfo.index_method);
                LLM llm = LLM.parse(indexMethod);
                DynamicObjectCollection docs = repoInfo.getDynamicObjectCollection(Constant.RepoInfo.doc_manage);
                switch (repoStatus) {
                    // A new repository queues every document regardless of its file status. An
                    // empty or null collection queues nothing and leaves the repository status as
                    // it is.
                    case Constant.RepoInfo.status_init: {
                        if (Objects.nonNull(docs) && docs.size() > 0) {
                            LOGGER.info("【GPT-知识库】新建库，repoId:{},加入执行任务:{}", repoId, docs.size());
                            docs.forEach(doc -> addChunkTask(repoId, llm, doc));
                        }
                        break;
                    }
                    // There is no per-file check here, so while the repository is marked running,
                    // even failed files are not requeued.
                    case Constant.RepoInfo.status_running: {
                        LOGGER.info("【GPT-知识库】repoId:{},任务运行中", repoId);
                        break;
                    }
                    // Usable and failed repositories are re-examined file by file. Only new or
                    // failed files get work, and dispatchTask skips files that are running or
                    // finished.
                    case Constant.RepoInfo.status_useable:
                    case Constant.RepoInfo.status_error:
                        LOGGER.info(String.format("【GPT-知识库】repoId:%s，重新分配任务", repoId));
                        // 其实就是再次让他和 case "A 一样进行分块任务，但是需要根据文件的状态去控制加入的这个分块服务任务
                        for (DynamicObject doc : docs) {
                            dispatchTask(repoId, llm, doc);
                        }
                        break;
                    default:
                        LOGGER.info(String.format("【GPT-知识库】repoId:%s,数据状态未知：%s", repoId, repoStatus));
                        break;
                }
                LOGGER.info("【GPT-知识库】启动分块任务-正在更新任务中 ai-gai-pool-repo");
            }
            return true;
        } catch (Exception e) {
            LOGGER.info("【GPT-知识库】启动分块任务-任务启动失败 ai-gai-pool-repo 执行器，异常信息：{}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Chooses the restart point for one document from its file status. Upload status goes straight
     * to chunking, and a chunk or delete failure restarts chunking from an empty chunk table. An
     * embedding failure reuses the existing chunks. Running statuses and anything else, success
     * included, are left alone. A null file status makes the switch throw, and the exception
     * reaches the catch in addTask.
     */
    private static void dispatchTask(long repoId, LLM llm, DynamicObject doc) {
        long fileId = (Long) doc.getPkValue();
        String fileStatus = doc.getString(Constant.RepoInfo.file_status);
        switch (fileStatus) {
            case Constant.RepoInfo.file_status_upload:
                addChunkTask(repoId, llm, doc);
                return;
            case Constant.RepoInfo.file_status_err_del:
            case Constant.RepoInfo.file_status_err_chunk:
                /* 更新文档的文件状态为 A*/
                DB.update(DBRoute.of(Constant.DB_KEY),
                        "update t_gai_repo_doc_manage set ffilestatus=?  where fentryid=?",
                        new Object[]{Constant.RepoInfo.file_status_upload, fileId});
                /*根据文档id删除分段表*/
                DB.update(DBRoute.of(Constant.DB_KEY),
                        "delete t_gai_text_chunk where ffileid =?",
                        new Object[]{fileId});
                // The file's old chunk rows were deleted first because EmbeddingTask embeds every
                // t_gai_text_chunk row carrying this file id, so only rows written by the new
                // chunking run get picked up.
                addChunkTask(repoId, llm, doc);
                return;
            case Constant.RepoInfo.file_status_err_embedding:
                /* 加入Embedding任务 */
                DB.update(DBRoute.of(Constant.DB_KEY),
                        "update t_gai_repo_doc_manage set ffilestatus=?  where fentryid=?",
                        new Object[]{Constant.RepoInfo.file_status_running_embedding, fileId});
                // The status becomes running-embedding before the task is queued, so a second
                // addTask arriving meanwhile hits the running case below and does not queue the
                // same file again.
                RepoEmbeddingService.addEmbeddingTask(repoId, llm, fileId);
                return;
            case Constant.RepoInfo.file_status_running_chunk:
            case Constant.RepoInfo.file_status_running_embedding:
                LOGGER.info(String.format("【GPT-知识库】repoId:%s,文件:%s,任务处于运行中，不加入执行任务队列", repoId, fileId));
                return;
            default:
                return;
        }
    }


    /**
     * Builds the chunk input from the document's path, type and source plus its primary key, which
     * must be a Long or the cast throws. Only the hand-off to the pool happens here. Chunking and
     * every status change come later in ChunkTask.run on a pool thread.
     */
    private static void addChunkTask(long repoId, LLM llm, DynamicObject doc) {
        String filePath = doc.getString(Constant.RepoInfo.file_path);
        String fileType = doc.getString(Constant.RepoInfo.file_type);
        String fileSource = doc.getString(Constant.RepoInfo.file_source);
        long fileId = (Long) doc.getPkValue();
        LOGGER.info(String.format("【GPT-知识库】加入分块任务-开始 repoId: %s,fileId:%s", repoId, fileId));
        ChunkInput chunkInput = new ChunkInput(repoId, fileId, filePath, fileType, fileSource);
        ChunkTask chunkTask = new ChunkTask(llm, chunkInput);
        POOL.execute(chunkTask);
        LOGGER.info(String.format("【GPT-知识库】加入分块任务-完成 repoId: %s,fileId:%s", repoId, fileId));
    }

    /**
     * Chunks one document. rc is read from RequestContext when the task is constructed, which
     * happens on the thread calling addTask, so run can still build the tenant- and
     * account-specific lock key on a pool thread.
     */
    private static class ChunkTask implements Runnable {

        private final LLM llm;
        private final ChunkInput chunkInput;
        private RequestContext rc = RequestContext.get();
        /**
         * Wait passed to tryLock. If another holder keeps the lock past it, the task gives up
         * instead of queuing behind that holder.
         */
        private static final long LOCK_WAIT_TIME = 3000L;

        private static final String LOCK_KEY_PRE = "gai_chunk_";

        public ChunkTask(LLM llm, ChunkInput chunkInput) {
            this.llm = llm;
            this.chunkInput = chunkInput;
        }

        /**
         * Creates the distributed lock object without acquiring it, switching on fastMode before
         * returning it, so run receives it already configured.
         */
        private static DLock getLock(String lockKey) {

            LOGGER.info(String.format("【GPT-知识库】-文件分块任务, 锁Key：%s", lockKey));
            //获取锁
            DLock lock = DLock.create(lockKey, String.format("锁:%s,【GPT-知识库】分块任务锁", lockKey));
            lock.fastMode();
            return lock;
        }

        @Override
        public void run() {
            // 添加上锁解锁
            String lockKey = LOCK_KEY_PRE
                    .concat(rc.getTenantCode())
                    .concat(rc.getAccountId())
                    .concat("_")
                    .concat(String.valueOf(chunkInput.getFileId()));
            // Key example: tenant code t1, account a1 and file 42 give gai_chunk_t1a1_42, so only
            // tasks for the same file in the same tenant and account contend. The embedding stage
            // uses its own prefix, so holding this lock does not block it.
            final DLock lock = getLock(lockKey);
            // Failing to get the lock returns before the try block. No status changes, and the
            // finally unlock is never reached for a lock that was not taken.
            if (!lock.tryLock(LOCK_WAIT_TIME)) {
                LOGGER.info(String.format("【GPT-知识库】分块任务任务,获任务执行权失败，中断本次任务，知识库:%s, FileID: %s ", chunkInput.getRepositoryId(), chunkInput.getFileId()));
                return;
            }

            try {

                LOGGER.info(String.format("【知识库-chunk】开始，chunkInput:%s ", JSON.toJSONString(chunkInput)));
                long fileId = chunkInput.getFileId();

                // 将状态修改为B
                DB.update(DBRoute.of(Constant.DB_KEY),
                        "update t_gai_repo_doc_manage set ffilestatus=?  where fentryid=?",
                        new Object[]{Constant.RepoInfo.file_status_running_chunk, fileId});

                LOGGER.info("【知识库-chunk】开始-OperateChunk.invokeActionWithType");
                // 进行分块
                ChunkOutput chunkOutput = OperateChunk.invokeActionWithType(chunkInput);
                LOGGER.info(String.format("【知识库-chunk】OperateChunk完成，当前文件ID：%s，分【%s】块", chunkInput.getFileId(), chunkOutput.getLength()));
                // 向量化
                long repoId = chunkInput.getRepositoryId();
                LOGGER.info(String.format("【知识库-chunk】准备加入 Embedding 任务，repoId:%s", repoId));

                // 分块成功 则将状态修改为F开始向量化

                DB.update(DBRoute.of(Constant.DB_KEY),
                        "update t_gai_repo_doc_manage set ffilestatus=?  where fentryid=?",
                        new Object[]{Constant.RepoInfo.file_status_running_embedding, fileId});

                // Embedding is queued only after the status reaches running-embedding, so
                // dispatchTask skips this file while the EmbeddingTask waits in its pool.
                RepoEmbeddingService.addEmbeddingTask(repoId, llm, fileId);
            } catch (Exception e) {
                LOGGER.error(String.format("【知识库-chunk】任务，异常 任务信息:%s", JSON.toJSONString(chunkInput)), e);
                // A failed file also marks its whole repository as error. That is the state in
                // which addTask requeues per file, and the err-chunk file status makes
                // dispatchTask delete this file's chunks and chunk it again.
                DB.update(DBRoute.of(Constant.DB_KEY), "update t_gai_repo_info set fstatus=? where fid = ?", new Object[]{Constant.RepoInfo.status_error, chunkInput.getRepositoryId()});
                DB.update(DBRoute.of(Constant.DB_KEY),
                        "update t_gai_repo_doc_manage set ffilestatus=?  where fentryid=?",
                        new Object[]{Constant.RepoInfo.file_status_err_chunk, chunkInput.getFileId()});
            } finally {
                LOGGER.info(String.format("【GPT-知识库】-文件【%s】分块任务完成, 释放锁：%s", chunkInput.getFileId(), lockKey));
                // Runs on success and on failure alike, releasing the lock before the pool thread
                // takes its next task.
                lock.unlock();
            }
        }
    }
}
