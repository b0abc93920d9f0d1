//村民：给物品和技能，然后走开
9give=1 && win=1,thanks
9give=1,given
1村民,这些东西你拿去用吧，路上小心。
O22,true
O6,true
N0,5,true
8give=1
Y村民,d_r,1
;
given:
1村民,东西我都给你了，快去森林吧。
;
thanks:
1村民,谢谢你赶走了魔物！
