/*
 * Reads knowledge-repository records and their document entries into RepoVO and RepoFileVO value
 * objects, and removes a repository's stored data. The single-repository load goes through the
 * business-object layer. The file lookups by chunk or file id query t_gai_repo_doc_manage directly
 * on the "aidb" route, matching fentryid against the file id that each text chunk record carries.
 * Deletion spans three stores: attachment files in the file service, vectors in Milvus under the
 * repository's index model, and the text chunk records, which are removed last so their ids can
 * first be collected for the vector delete.
 */
package kd.ai.gai.core.service.repo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.domain.vo.RepoFileVO;
import kd.ai.gai.core.domain.vo.RepoVO;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.milvus.MilvusService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;

public class RepoService {


    private static Log log = LogFactory.getLog(RepoService.class);
    /**
     * Database route key; every raw SQL query in this class runs against this route.
     */
    private final static String DB_KEY = "aidb";

    /**
     * Field paths qualified by the doc_manage entry, so a repository-level query can select
     * per-document columns next to the repository columns.
     */
    private final static String repos_file_path = "doc_manage.file_path";
    private final static String repos_file_status = "doc_manage.file_status";
    /**
     * 加载知识库信息
     */
    public static RepoVO getRepoInfo(long repoId) {
        // The repository is loaded whole, with its doc_manage entry collection, so the file list
        // below needs no second query.
        DynamicObject repoObj = BusinessDataServiceHelper.loadSingle(repoId, Constant.RepoInfo.form_id);
        String name = repoObj.getString(Constant.RepoInfo.name);
        String number = repoObj.getString(Constant.RepoInfo.number);
        String status = repoObj.getString(Constant.RepoInfo.status);
        String indexMethod = repoObj.getString(Constant.RepoInfo.index_method);
        String type = repoObj.getString(Constant.RepoInfo.type);
        // The stored index method text is turned into an LLM value, which is carried on the RepoVO
        // for callers.
        LLM llm = LLM.parse(indexMethod);
        RepoVO repo = new RepoVO(number, name, status, type, llm);

        DynamicObjectCollection files = repoObj.getDynamicObjectCollection(Constant.RepoInfo.doc_manage);
        // Presized to the entry count; files are added in the entry collection's order.
        List<RepoFileVO> fileVOList = new ArrayList<>(files.size());
        for (DynamicObject file : files) {
            String fileName = file.getString(Constant.RepoInfo.file_name);
            String fileStatus = file.getString(Constant.RepoInfo.file_status);
            String filePath = file.getString(Constant.RepoInfo.file_path);
            String fileSource = file.getString(Constant.RepoInfo.file_source);
            String url = file.getString(Constant.RepoInfo.file_url);
            String title = file.getString(Constant.RepoInfo.file_title);
            RepoFileVO repoFileVO = new RepoFileVO(fileName, fileStatus, filePath, fileSource, url, title);
            fileVOList.add(repoFileVO);
        }
        repo.setFiles(fileVOList);
        return repo;
    }

    /**
     * 根据chunkid获取档案信息
     */
    public static RepoFileVO getFileByChunkId(long chunkId) {
        // Only the file_id column of the chunk record is fetched, and the record must exist
        // because its file id is read right after.
        DynamicObject gaiChunk = QueryServiceHelper.queryOne(Constant.GaiTextChunk.form_id, Constant.GaiTextChunk.file_id, new QFilter[]{new QFilter(Constant.GaiTextChunk.ID, "=", chunkId)});
        long fileId = gaiChunk.getLong(Constant.GaiTextChunk.file_id);

        // fentryid is matched against the chunk's file id; only the first matching row is read,
        // and null is returned when no row matches.
        String sql = "select ftitle,ffilename,ffilestatus,ffilesource,ffilepath,furl from t_gai_repo_doc_manage  where fentryid=? ";
        return DB.query(DBRoute.of(DB_KEY), sql, new Object[]{fileId}, rs -> {
            if (rs.next()) {
                String filename = rs.getString("ffilename");
                String filesource = rs.getString("ffilesource");
                String title = rs.getString("ftitle");
                String url = rs.getString("furl");
                String filepath = rs.getString("ffilepath");
                String filestatus = rs.getString("ffilestatus");
                return new RepoFileVO(filename, filestatus, filepath, filesource, url, title);
            }
            return null;
        });
    }

    /**
     * 批量获取档案信息
     */
    public static List<RepoFileVO> getFilesByChunkIds(List<Long> chunkIds) {
        // Looks up the file id of every listed chunk in one query by passing all chunk ids to a
        // single in filter.
        DynamicObjectCollection fileIds = QueryServiceHelper.query(Constant.GaiTextChunk.form_id, Constant.GaiTextChunk.file_id, new QFilter[]{new QFilter(Constant.GaiTextChunk.ID, "in", chunkIds)});
        if (fileIds != null && fileIds.size() > 0) {
            // A set collapses chunks that come from the same file: chunks 11, 12 and 13, where 11
            // and 12 belong to file 5 and 13 to file 7, give ids {5, 7}, hence two placeholders
            // and at most two rows.
            Set<Long> ids = new HashSet<>();
            for (DynamicObject fileId : fileIds) {
                long id = fileId.getLong(Constant.GaiTextChunk.file_id);
                ids.add(id);
            }


            StringBuilder sql = new StringBuilder();
            sql.append("select fentryid,ftitle,ffilename,ffilestatus,ffilesource,ffilepath,furl from t_gai_repo_doc_manage ");
            sql.append("where fentryid in (");
            // One ? placeholder per distinct id, bound from ids.toArray(), so the statement stays
            // parameterised whatever the id count.
            sql.append(String.join(",", Collections.nCopies(ids.size(), "?")));
            sql.append(')');

            return DB.query(DBRoute.of(DB_KEY), sql.toString(), ids.toArray(), rs -> {
                // Rows come back in database order, not chunk order; each result keeps its entry
                // id so callers can match files back to chunks.
                List<RepoFileVO> repoFileVOS = new ArrayList<>(fileIds.size());
                while (rs.next()) {
                    String filename = rs.getString("ffilename");
                    String filesource = rs.getString("ffilesource");
                    String url = rs.getString("furl");
                    String title = rs.getString("ftitle");
                    String filepath = rs.getString("ffilepath");
                    String filestatus = rs.getString("ffilestatus");
                    long entryId = rs.getLong("fentryid");
                    RepoFileVO repoFileVO = new RepoFileVO(filename, filestatus, filesource, filepath, url, title, entryId);
                    repoFileVOS.add(repoFileVO);
                }

                return repoFileVOS;
            });
        }
        // When no chunk record is found the caller gets an empty, mutable list rather than null.
        return new ArrayList<>(1);
    }

    public static List<RepoFileVO> getFilesByFileIds(List<Long> fileIds) {
        // Null or empty input returns an empty list without touching the database, so no in clause
        // with zero values is ever built.
        if (fileIds != null && fileIds.size() != 0) {

            StringBuilder sql = new StringBuilder();
            sql.append("select fentryid,ftitle,ffilename,ffilestatus,ffilesource,ffilepath,furl from t_gai_repo_doc_manage ");
            sql.append("where fentryid in (");
            // Placeholders follow the input size, duplicates included; a repeated id still matches
            // its row only once, so the result can be shorter than the input.
            sql.append(String.join(",", Collections.nCopies(fileIds.size(), "?")));
            sql.append(')');

            return DB.query(DBRoute.of(DB_KEY), sql.toString(),
                    fileIds.toArray(),
                    resultSet -> {
                        List<RepoFileVO> repoFileVOS = new ArrayList<>(fileIds.size());
                        while (resultSet.next()) {
                            String filename = resultSet.getString("ffilename");
                            String filesource = resultSet.getString("ffilesource");
                            String url = resultSet.getString("furl");
                            String title = resultSet.getString("ftitle");
                            String filepath = resultSet.getString("ffilepath");
                            String filestatus = resultSet.getString("ffilestatus");
                            long fileId = resultSet.getLong("fentryid");
                            RepoFileVO repoFileVO = new RepoFileVO(filename, filestatus, filesource, filepath, url, title, fileId);
                            repoFileVOS.add(repoFileVO);
                        }

                        return repoFileVOS;
                    }
            );
        }
        return new ArrayList<>(1);
    }


    /**
     * 根据知识库id删除附件、向量数据和文本块
     */
    public static void delRepoByIds(Object[] repoIds) {
        // Repository id and index method are selected together with the entry-level file path and
        // status, so each returned row can carry document columns next to repository ones.
        String selectFields = String.join(",", Constant.RepoInfo.id, Constant.RepoInfo.index_method, repos_file_path, repos_file_status);
        DynamicObjectCollection repos = QueryServiceHelper.query(Constant.RepoInfo.form_id, selectFields, new QFilter[]{new QFilter(Constant.RepoInfo.id, "in", repoIds)});
        for (DynamicObject repo : repos) {
            String path = repo.getString(repos_file_path);
            Object repoId = repo.get(Constant.RepoInfo.id);

            String indexMethod = repo.getString(Constant.RepoInfo.index_method);
            // The index method picks which Milvus executor holds this repository's vectors.
            LLM llm = LLM.parse(indexMethod);
            // Rows without a stored path skip the attachment delete.
            if(StringUtils.isNotEmpty(path)){
                FileServiceFactory.getAttachmentFileService().delete(path);
            }

            // Chunk ids must be read here, before the chunk records are deleted after the loop,
            // because they are the ids the vectors are deleted by.
            DynamicObjectCollection dids = QueryServiceHelper.query(Constant.GaiTextChunk.form_id, Constant.GaiTextChunk.ID, new QFilter[]{new QFilter(Constant.GaiTextChunk.repo_id, "=", repoId)});
            List<Long> ids = dids.stream().map(o -> o.getLong(Constant.GaiTextChunk.ID)).collect(Collectors.toList());
            // An empty id list skips the Milvus call and is only logged.
            if(ids != null && ids.size() > 0){
                MilvusService.getExecutor(llm).delByIdList(ids);
            }else{
                log.info("知识库[{}]文本块数为0", repoId);
            }

        }
        // Chunk records of all listed repositories are removed in one statement after the loop;
        // running it earlier would leave the chunk query above empty and the vectors in Milvus.
        DeleteServiceHelper.delete(Constant.GaiTextChunk.form_id, new QFilter[]{new QFilter(Constant.GaiTextChunk.repo_id, "in", repoIds)});


    }

}
