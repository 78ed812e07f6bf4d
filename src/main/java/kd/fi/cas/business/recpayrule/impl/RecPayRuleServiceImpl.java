/*
 * Assigns each bill supplied by the transfer object to a receipt/payment rule entry and returns
 * one result per bill. matchProcess caches two entity types in fields, splits each bean's bills
 * into batches of 100 for the executor, and for each bill picks the first enabled rule entry whose
 * JSON filter evaluates true. Entries whose handle type is up or down must also pass an
 * account-group check. An organisation app parameter decides whether that check looks up groups
 * for the whole organisation or only groups tied to the parent account. The cached entity types
 * are read inside the batch lambdas, so matchProcess must set them before any matching runs.
 */
package kd.fi.cas.business.recpayrule.impl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.builder.FormulaGetHandle;
import kd.fi.cas.builder.ISingleTaskContext;
import kd.fi.cas.builder.SingleTaskContext;
import kd.fi.cas.business.recpayrule.IMatchDataTransfer;
import kd.fi.cas.business.recpayrule.IRecPayRuleService;
import kd.fi.cas.business.recpayrule.bean.MatchBean;
import kd.fi.cas.business.recpayrule.bean.MatchResultBean;
import kd.fi.cas.compare.concurrent.SplitThreadOperationExecutor;
import kd.fi.cas.util.EmptyUtil;

public class RecPayRuleServiceImpl implements IRecPayRuleService {

	private static final Log LOGGER = LogFactory.getLog(RecPayRuleServiceImpl.class);

	/**
	 * Source of the match beans and of the filter property map used to evaluate formulas.
	 */
	private final IMatchDataTransfer transfer;

	/**
	 * Values of e_handlebill that require the extra account-group check in isMatchRule.
	 */
	private static final String UP_BILL = "upbill";

	private static final String DOWN_BILL = "downbill";

	/**
	 * Set by matchProcess; unAcctGroup uses it to load full account group records with their
	 * entries.
	 */
	private MainEntityType fcaAcctGroupEntityType;

	/**
	 * Set by matchProcess; isMatchRule builds and evaluates filter formulas against this type, so
	 * it is null before the first match.
	 */
	private MainEntityType beiTransDetailCasEntityType;

	public RecPayRuleServiceImpl(IMatchDataTransfer transfer) {
		this.transfer = transfer;
	}

	@Override
	public List<MatchResultBean> match() {
		LOGGER.info("match begin");
		return matchProcess(transfer.buildMatchBean());
	}

	/**
	 * 匹配主业务核心流程
	 *
	 * @param matchBeanList 待匹配数据
	 * @return 匹配结果
	 */
	private List<MatchResultBean> matchProcess(List<MatchBean> matchBeanList) {

		List<MatchResultBean> matchResultList = new ArrayList<>();
		if (CollectionUtils.isEmpty(matchBeanList)) {
			return matchResultList;
		}
		LOGGER.info("matchProcess begin matchBeanList:{}", matchBeanList.size());
		fcaAcctGroupEntityType = EntityMetadataCache.getDataEntityType("fca_acctgroup");
		beiTransDetailCasEntityType = MetadataServiceHelper.getDataEntityType("bei_transdetail_cas");

		// 单次100张单据进行匹配
		SplitThreadOperationExecutor<DynamicObject, MatchResultBean> splitThreadOperationExecutor = new SplitThreadOperationExecutor<>();

		// The property map comes from the first bill of the first bean and is reused for every
		// bean, so that bean must hold at least one bill.
		Map<String, DynamicProperty> fldProperties = transfer.buildFilterProperties(
				matchBeanList.get(0).getBillList().get(0));
		for (MatchBean bean : matchBeanList) {

			// Each bean's bills are split into chunks of 100; the lists returned for all chunks
			// are combined into one list for that bean.
			List<MatchResultBean> list = splitThreadOperationExecutor.doBatchOperation(bean.getBillList(), 100, billList -> {
				LOGGER.info("splitThreadOperationExecutor doBatchOperation begin");
				List<MatchResultBean> resultList = new ArrayList<>();

				billList.forEach(bill -> {
					String ruleName = bill.getString("rulename");
					if (StringUtils.isBlank(ruleName)) {
						// A blank rule name becomes a single space before it goes into the result.
						ruleName = " ";
					}
					MatchResultBean transactionDetailMatchRule = new MatchResultBean(bill.getLong("id")
							, ruleName);
					// Stays a single space when no entry matches, marking the bill as unmatched.
					transactionDetailMatchRule.setNewRuleName(" ");

					// The common rule is used only when the main org rule is null, not when the
					// main org rule yields no match. Example: main rule present but disabled gives
					// no match, even if the common rule would have matched.
					if (bean.getMainOrgRule() != null) {
						DynamicObject matchRule = getMatchRule(bill,
								bean.getMainOrgRule(), fldProperties);
						if (matchRule != null) {
							transactionDetailMatchRule.setRuleId(bean.getMainOrgRule().getPkValue());
							transactionDetailMatchRule.setEntryRuleId(matchRule.getPkValue());
							transactionDetailMatchRule.setNewRuleName(matchRule.getString("e_rulesname"));
						}
					} else if (bean.getCommonRule() != null) {
						DynamicObject matchRule = getMatchRule(bill,
								bean.getCommonRule(), fldProperties);
						if (matchRule != null) {
							transactionDetailMatchRule.setRuleId(bean.getCommonRule().getPkValue());
							transactionDetailMatchRule.setEntryRuleId(matchRule.getPkValue());
							transactionDetailMatchRule.setNewRuleName(matchRule.getString("e_rulesname"));
						}
					}

					// Every bill gets a result, matched or not, so the output size equals the
					// total number of bills.
					resultList.add(transactionDetailMatchRule);
				});
				return resultList;
			});
			matchResultList.addAll(list);

		}

		LOGGER.info("matchProcess end result:{}", matchResultList.size());
		return matchResultList;
	}

	/**
	 * 在启用的收付规则分录中查找第一条与单据匹配的规则
	 *
	 * @param detailAllDy 单据信息
	 *
	 * @return 匹配的规则分录，未匹配返回null
	 */
	private DynamicObject getMatchRule(DynamicObject detailAllDy, DynamicObject recPayRule, Map<String, DynamicProperty> fldProperties) {

		// A missing or disabled rule header matches nothing, whatever its entries contain.
		if (recPayRule == null || !recPayRule.getBoolean("enable")) {
			return null;
		}
		DynamicObjectCollection entryEntity = recPayRule.getDynamicObjectCollection("entryentity");
		if (!entryEntity.isEmpty()) {
			// Entries are tried in collection order and the first match wins, so entry order sets
			// priority.
			for (DynamicObject rule : entryEntity) {
				if (isMatchRule(rule, detailAllDy, fldProperties)) {
					return rule;
				}
			}
		}

		return null;
	}

	/**
	 * 判断单据是否满足规则分录的过滤条件
	 *
	 * @param entryrule 业务匹配规则
	 * @param detailDy 交易明细数据
	 */
	private boolean isMatchRule(DynamicObject entryrule, DynamicObject detailDy,
			Map<String, DynamicProperty> fldProperties) {

		boolean isMatchRule = false;
		String filterStr;
		// The _TAG filter, when present and non-blank, replaces e_datafilter.
		if (entryrule.containsProperty("e_datafilter_TAG")
				&& StringUtils.isNotBlank(entryrule.getString("e_datafilter_TAG"))) {
			filterStr = entryrule.getString("e_datafilter_TAG");
		} else {
			filterStr = entryrule.getString("e_datafilter");
		}
		// 判断是否满足匹配单据过滤条件
		if (StringUtils.isNotBlank(filterStr)) {
			CRCondition filterObj = JSON.parseObject(filterStr, CRCondition.class);
			String baseFilterStr = filterObj.buildFullFormula(beiTransDetailCasEntityType);
			ISingleTaskContext taskContext = new SingleTaskContext();
			taskContext.setSrcEntityType(beiTransDetailCasEntityType);
			// A filter that builds to an empty formula, like a blank filter string, counts as a
			// match.
			if (!"".equals(baseFilterStr)) {
				try {
					FormulaGetHandle<Boolean> basebillFilterHandle = new FormulaGetHandle<>(taskContext,
							baseFilterStr, Boolean.FALSE);
					boolean baseBoolean = basebillFilterHandle.GetVchFldValue(fldProperties, detailDy, null);
					if (baseBoolean) {
						isMatchRule = true;
					}
				} catch (Exception e) {
					// An evaluation failure is logged and the entry is treated as not matching, so
					// the next entry is tried.
					LOGGER.error("match error:", e);
				}
			} else {
				isMatchRule = true;
			}
		} else {
			isMatchRule = true;
		}

		if (isMatchRule) {
			// 上收/下拨单据还需满足默认规则
			String bill = entryrule.getString("e_handlebill");
			if ((UP_BILL.equals(bill) || DOWN_BILL.equals(bill))
					&& !isMatchFcaDefaultRule(detailDy)) {
				return false;
			}
		}

		return isMatchRule;
	}

	/**
	 * 不是关联组总逻辑
	 *
	 * @param acctId 父账户
	 * @param sonAcct 子账户
	 */
	private boolean unAcctGroup(Long acctId, String sonAcct) {

		// 根据企业帐号获取账户
		DynamicObject acct = QueryServiceHelper.queryOne("bd_accountbanks",
				"createorg", new QFilter[]{new QFilter("id", "=", acctId)});
		// The createorg value is not used here; the query only confirms the parent account exists.
		if (EmptyUtil.isEmpty(acct)) {
			return false;
		}
		// 根据子账号获取账户
		DynamicObjectCollection son = QueryServiceHelper.query("bd_accountbanks", "id", new QFilter[]{
				new QFilter("bankaccountnumber", "=", sonAcct)});
		// Only the first account with this bank number is compared below.
		if (son == null || son.size() == 0) {
			return false;
		}
		// Groups are found by the parent account id, not by organisation as in isUnAcctGroup.
		DynamicObjectCollection acctGroup = QueryServiceHelper.query(
				"fca_acctgroup", "id", new QFilter[]{new QFilter("accountbank", "=", acctId)});
		if (acctGroup == null || acctGroup.size() == 0) {
			return false;
		}
		// 查询账户组集合
		List<Long> ids = acctGroup.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
		// 加载账户组详情
		DynamicObject[] acctGroups = BusinessDataServiceHelper.load(ids.toArray(), fcaAcctGroupEntityType);
		boolean flag = false;
		// Example: if one loaded group lists bank accounts 5 and 9 and the sub-account resolves to
		// id 9, the loop stops and returns true.
		for (DynamicObject dynamicObject : acctGroups) {
			DynamicObjectCollection sons = dynamicObject.getDynamicObjectCollection("entrys");
			List<Long> sonIds = sons.stream()
					.map(e -> e.getDynamicObject("bankacct").getLong("id")).collect(Collectors.toList());
			if (sonIds.contains(son.get(0).getLong("id"))) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * 识别总局的默认规则
	 *
	 * @param dynamicObject 父账号 子账号
	 * @return 匹配状况
	 */
	private boolean isMatchFcaDefaultRule(DynamicObject dynamicObject) {
		// Returns false unless company, bank account and counterparty number are all present.
		if (EmptyUtil.isEmpty(dynamicObject)) {
			return false;
		}
		Long company = dynamicObject.getLong("company.id");
		Long account = dynamicObject.getLong("accountbank.id");
		String sonAcct = dynamicObject.getString("oppbanknumber");
		// 如果组织或者账号为空则也不匹配
		if (EmptyUtil.isEmpty(company) || EmptyUtil.isEmpty(account) || EmptyUtil.isEmpty(sonAcct)) {
			return false;
		}
		// True selects the organisation-wide lookup in isUnAcctGroup; false or unset selects the
		// per-account lookup in unAcctGroup.
		boolean isUnAcctGroup = getFcaParameterBoolean(company, "isunacctgroup");
		if (isUnAcctGroup) {
			if (isUnAcctGroup(account, sonAcct)) {
				return true;
			}
		} else {
			if (unAcctGroup(account, sonAcct)) {
				return true;
			}
		}
		return false;
	}

	private boolean getFcaParameterBoolean(long orgId, String key) {
		AppParam appParam = new AppParam();
		appParam.setOrgId(orgId);
		appParam.setViewType("08");
		appParam.setAppId("/WJL3RFSDXE9");
		Object value = SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
		// An unset parameter reads as false; otherwise a Boolean is used as is and any other value
		// is true only if it equals the string "true".
		if (value == null) {
			return false;
		}
		return value instanceof Boolean ? (Boolean) value : "true".equals(value);
	}

	/**
	 * 是关联组总逻辑
	 *
	 * @param acctId 父账户
	 * @param sonAcct 子账户
	 * @return true 则命中，false则未命中
	 */
	private boolean isUnAcctGroup(Long acctId, String sonAcct) {

		// 根据企业帐号获取账户
		DynamicObject acct = QueryServiceHelper.queryOne("bd_accountbanks",
				"createorg", new QFilter[]{new QFilter("id", "=", acctId)});
		if (EmptyUtil.isEmpty(acct)) {
			return false;
		}
		// Groups are searched under the parent account's creating organisation, not under the
		// bill's company.
		Long orgId = acct.getLong("createorg");
		// 判断组织下是否有账户组
		DynamicObjectCollection group = QueryServiceHelper.query(
				"fca_acctgroup", "id", new QFilter[]{new QFilter("company", "=", orgId)});
		// An early exit when the organisation has no groups, which avoids the sub-account lookup.
		if (group == null || group.size() == 0) {
			return false;
		}

		// 根据子账号获取账户
		DynamicObjectCollection son = QueryServiceHelper.query("bd_accountbanks", "id", new QFilter[]{
				new QFilter("bankaccountnumber", "=", sonAcct)});
		if (son == null || son.size() == 0) {
			return false;
		}
		// Succeeds if any group of that organisation has an entry whose bank account is the first
		// account found for the sub-account number.
		DynamicObjectCollection acctGroup = QueryServiceHelper.query(
				"fca_acctgroup", "id", new QFilter[]{new QFilter("company", "=", orgId),
						new QFilter("entrys.bankacct", "=", son.get(0).getLong("id"))});
		return acctGroup != null && acctGroup.size() != 0;
	}
}
