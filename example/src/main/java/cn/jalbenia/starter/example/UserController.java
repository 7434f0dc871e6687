/*
 * REST endpoints over t_user. /view echoes a posted user through the API starter's decrypting and
 * masking, while create, get by id and find by phone go straight to UserMapper without
 * @ApiDataSecurity.
 */
package cn.jalbenia.starter.example;

import cn.jalbenia.starter.common.annotation.ApiDataSecurity;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/users")
public class UserController {

    @Resource
    private UserMapper userMapper;

    /**
     * 返回传入的用户，如同返回一个已存储的用户：密文字段解密，姓名脱敏
     */
    @ApiDataSecurity
    @PostMapping("/view")
    public User view(@RequestBody User user) {
        return user;
    }

    /**
     * 新增用户，返回的对象带着存入的密文
     */
    @PostMapping
    public User create(@RequestBody User user) {
        // With IdType.AUTO, MyBatis-Plus writes the generated key back into this object, so the
        // returned user carries its new id.
        userMapper.insert(user);
        return user;
    }

    @GetMapping("/{id}")
    public User get(@PathVariable Long id) {
        return userMapper.selectById(id);
    }

    @GetMapping
    public User findByPhone(@RequestParam String phone) {
        // The phone parameter is matched as given; selectOne yields null when no row matches and
        // fails when several rows do.
        return userMapper.selectOne(new LambdaQueryWrapper<User>().eq(User::getPhone, phone));
    }
}
